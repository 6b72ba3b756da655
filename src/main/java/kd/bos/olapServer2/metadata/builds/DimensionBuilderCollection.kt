/*
 * Keeps the cube's dimension builders over an XObject list, fills them from a runtime
 * DimensionCollection, and builds them back into one. Each added builder has its global ID
 * repaired. resetPosition numbers the dimensions so the partition dimensions take the last slots,
 * and build needs those positions to be exactly 0 to size-1. The order is repair or resetPosition,
 * then build, then endBuild, which finishes each builder against the runtime dimension at the same
 * index.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.tools.Res

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class DimensionBuilderCollection(items: XObjectList) : MetadataBuilderCollection<DimensionBuilder>(
        items,
        { DimensionBuilder(it) }
) {
    override val parentName: String
        get() = "Cube[${CubeBuilder.getCubeName(items)}]"

    // Base-class checks run first, so a rejected name never has its global ID repaired.
    override fun onAdding(name: String, newItem: DimensionBuilder) {
        super.onAdding(name, newItem)

        newItem.repairGlobalID()
    }

    fun from(source: DimensionCollection) {
        for (dim in source) {
            this.add(DimensionBuilder(dim))
        }
    }
    fun repair(partition: PartitionBuilder?) {
        resetPosition(partition)

        forEach { it.repair() }
    }

    // Only DimensionPartitionBuilder, SimpleLevelPartitionBuilder or null are accepted; any other
    // partition type throws NotSupportedException.
    fun resetPosition(partition: PartitionBuilder?) {
        //region GetPartitionDimensions(唯一标识切片分区的维度数组)
        val partitionDimensions =
                when (partition) {
                    is DimensionPartitionBuilder ->
                        partition.dimensions
                    is SimpleLevelPartitionBuilder -> {
                        val result = mutableListOf<String>()
                        // Walks the level chain through next and then reverses it, so chain A to B
                        // to C yields [C, B, A].
                        var level: SimpleLevelPartitionBuilder? = partition
                        while (level != null) {
                            result.add(level.dimension)

                            level = level.next
                        }

                        result.toTypedArray().reversedArray()
                    }
                    null -> null
                    else -> throw NotSupportedException()
                }

        //endregion

        //region SetPosition(设置维度在数据表或视图中的位置)
        var pos = 0

        if (partitionDimensions != null) {
            // Partition dimensions fill the tail. With 5 dimensions and partition [X, Y], X gets 3
            // and Y gets 4, and the other three get 0, 1 and 2 in collection order.
            pos = this.size - partitionDimensions.size

            //region Set Partition Dimensions Position(设置分区维度的位置)
            for (dimension in partitionDimensions) {
                this[dimension].position = pos++
            }
            //endregion

            //region Set Non-Partition Dimensions(设置非分区维度的位置)
            pos = 0
            this.forEach {
                if (!partitionDimensions.contains(it.name)) {
                    it.position = pos++
                }
            }
            //endregion
        } else {
            this.forEach {
                it.position = pos++
            }
        }

        //endregion
    }

    // After sorting, each index must equal its builder's position, so a gap or duplicate position
    // throws the resource exception naming the index, the dimension and its position.
    private fun sortByPosition() {
        sortBy { it.position }
        for (pos in 0 until size) {
            if (this[pos].position != pos) {
                throw Res.getRuntimeException(Res.dimensionBuilderCollectionException_1, pos, this[pos].name, this[pos].position)
            }
        }
    }

    fun build(cubeName: String): DimensionCollection {
        sortByPosition()

        return DimensionCollection(this.map { it.build() }.toTypedArray(), cubeName)
    }

    fun endBuild(cube: Cube, extendCube: IExtendCube) {
        val dims = cube.dimensions
        // The launched jobs share runBlocking's context on the calling thread, and runBlocking
        // returns only when every job has finished. Builders are paired with cube dimensions by
        // index, which relies on the order that build sorted them into.
        runBlocking {
            var i = 0
            while (i < dims.count) {
                val xDim = dims[i]
                val builder = get(i)
                launch {
                    builder.endBuild(cube, xDim, extendCube)
                }
                i++
            }
        }
    }
}
