/*
 * Adapts an int-array-to-long converter so that cube dimension keys can be stored as long values
 * and read back as row keys bound to the cube. Encoding picks a direct path when it can, and
 * decoding always wraps the decoded array in a SimpleRowKey for the given cube.
 */
package kd.bos.olapServer2.storages.converters

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

internal class DimensionKeysLongConverter(val cube: Cube, private val realConverter: ILongConverter<IntArray>) : ILongConverter<IDimensionKeys> {

    /**
     * This is non-null only when the wrapped converter is a LongConverter, and it lets a key be
     * encoded without reading its array first.
     */
    private val realConverter2 = realConverter as? LongConverter

    override val max: Long
        get() = realConverter.max

    override fun toX(y: IDimensionKeys): Long {
        // Keys that are not AbstractIntArrayDimensionKeys go to the LongConverter overload that
        // takes IDimensionKeys. Other keys are encoded through their array, and so is any key when
        // no LongConverter is wrapped.
        return if (y !is AbstractIntArrayDimensionKeys && realConverter2 != null) {
            realConverter2.toX(y)
        }
        else {
            realConverter.toX(y.array)
        }
    }

    override fun toY(x: Long): IDimensionKeys {
        return SimpleRowKey(cube, realConverter.toY(x))
    }
}
