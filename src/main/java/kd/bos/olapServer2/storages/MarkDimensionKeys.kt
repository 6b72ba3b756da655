package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube

/**
 * The key of a row in a partition cube: the leading dimensions of baseKeys, a key of the whole
 * cube, without the dimensions that the partition marks. cube is the metadata of the partition
 * cube, whose dimensions are the leading dimensions of the whole cube.
 */
class MarkDimensionKeys(cube: Cube, var baseKeys: IDimensionKeys) : DimensionKeysBase(cube) {

    override operator fun get(dimensionIndex: Int): Int {
        require(dimensionIndex < count)
        return baseKeys[dimensionIndex]
    }

    override val array: IntArray
        get() = baseKeys.array.copyOf(count)
}
