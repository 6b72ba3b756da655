/*
 * Converts dimension keys to and from long values through a LongConverter without needing a cube,
 * and decoded values come back as IntArrayDimensionKeys.
 */
package kd.bos.olapServer2.storages.converters

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.LongConverter

class DimensionKeysWithoutCubeLongConverter(private val realConverter: LongConverter) : ILongConverter<IDimensionKeys> {

    override val max: Long
        get() = realConverter.max

    override fun toX(y: IDimensionKeys): Long {
        // Because of the cast, only IntArrayDimensionKeys are accepted, and any other
        // implementation throws ClassCastException.
        return realConverter.toX((y as IntArrayDimensionKeys).array)
    }

    override fun toY(x: Long): IDimensionKeys {
        return IntArrayDimensionKeys(realConverter.toY(x))
    }
}
