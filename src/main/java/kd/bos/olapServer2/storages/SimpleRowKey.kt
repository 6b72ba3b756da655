/*
 * Wraps one int per cube dimension as a row key; the default array is zero-filled and sized to the
 * cube's dimension count.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.metadata.Cube

class SimpleRowKey: AbstractIntArrayDimensionKeys{
    private val cube: Cube
    constructor(cube:Cube, values:IntArray = IntArray(cube.dimensions.count))
            : super(values){
        this.cube = cube
    }

    override fun toString(): String {
        return with(DimensionKeysBase) { this@SimpleRowKey.toString(cube.dimensions) }
    }

    fun clone():SimpleRowKey{
        // Copying the array keeps the two keys independent.
        return SimpleRowKey(this.cube,
            this.values.copyOf())
    }
}
