/*
 * Splits a root cube into partition items and gives each item a cube definition, optionally
 * pairing each base partition with a dynamic-calc-and-stored cache partition. The constructor
 * builds the item collection, a sub-cube array and a base-to-cache table. The lookups index both
 * arrays by item id, so ids must run from zero to the item count. In the table, a base item holds
 * its cache id, a cache item holds -1, and a base item without a cache holds Int.MAX_VALUE.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.dynamicCalcAndStored
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.storages.dynamicCalcAndStored.DSCacheDerivation

internal class PartitionCubeCollection(private val rootCube: Cube, partition: ICubePartitionMetadata) {
    val dsCacheDerivation = DSCacheDerivation(rootCube)
    val partitionItems: IPartitionItemCollection

    private val _subCube: Array<Cube>
    private val _baseToCache: IntArray

    val requireDS: Boolean = enabledDS

    val basePartitionItems: List<IPartitionItem>

    init {
        // Sub-cubes built below carry SubCubePartitionMetadata, so passing one back in fails with
        // IllegalArgumentException.
        require(partition != SubCubePartitionMetadata)
        if (partition == EmptyCubePartitionMetadata) {
            if (requireDS) {
                partitionItems = PartitionItemCollection.create(BaseAndCachePartitionMetadata)
                require(partitionItems.size == 2)
                _subCube = arrayOf(rootCube, rootCube)
                // Item 0 is the base partition and maps to cache item 1, item 1 maps to -1, and
                // both use the unsplit root cube.
                _baseToCache = intArrayOf(1, -1)
            } else {
                partitionItems = EmptyPartitionItemCollection
                _subCube = emptyArray()
                _baseToCache = emptyIntArray
            }
        } else {
            if (requireDS) {
                partitionItems = PartitionItemCollection.create(
                    CombinedCubePartitionMetadata.combine(
                        BaseAndCachePartitionMetadata,
                        partition
                    )
                )
                val partitionCount = partitionItems.size
                require(partitionCount % 2 == 0)
                val halfPartitionCount = partitionCount / 2
                // Ids below half are treated as base items paired with id plus half, so with 6
                // items 0 maps to 3, 1 to 4, 2 to 5, and 3 to 5 get -1.
                _baseToCache = IntArray(partitionCount) { if (it < halfPartitionCount) it + halfPartitionCount else -1 }
            } else {
                partitionItems = PartitionItemCollection.create(partition)
                val partitionCount = partitionItems.size
                _baseToCache = IntArray(partitionCount) { Int.MAX_VALUE }
            }

            val temp = ArrayList<Cube>(partitionItems.size)
            val dims = HashMap<java.util.BitSet, Cube>(partitionItems.size)
            for (item in partitionItems) {
                val bitSet = java.util.BitSet()
                item.markDimensionsAndMembers.forEach { (d, _) ->
                    bitSet.set(d.position)
                }
                // Items marking the same set of dimension positions share one sub-cube, keyed by
                // that bit set.
                val getCube = dims[bitSet]
                if (getCube != null) {
                    temp.add(getCube)
                    continue
                }
                val cube = Cube(
                    rootCube.xId, rootCube.name, -1, realDimension(bitSet, rootCube),
                    rootCube.measures,
                    rootCube.properties,
                    SubCubePartitionMetadata,
                    rootCube.aggRules,
                    rootCube.validDataRules,
                    rootCube.cubeDataScopes,
                    rootCube.cubeDataLockScopes
                )
                dims[bitSet] = cube
                temp.add(cube)
            }

            _subCube = temp.toTypedArray()
        }

        // Without the cache this keeps every item, since Int.MAX_VALUE is non-negative.
        basePartitionItems = partitionItems.filter { i ->
            val p = _baseToCache[i.id]
            p >= 0
        }.toList()
    }

    /**
     * Keeps the dimensions before the first marked position and requires the marked positions to
     * run unbroken to the last dimension. With 5 dimensions and positions 3 and 4 marked,
     * dimensions 0 to 2 remain. If no position is marked, all dimensions are kept.
     */
    private fun realDimension(bitSet: java.util.BitSet, rootCube: Cube): DimensionCollection {
        val firstBit = bitSet.nextSetBit(0)
        val newDimCount = if (firstBit >= 0) {
            val lastBit = bitSet.nextClearBit(firstBit)
            require(lastBit == rootCube.dimensions.count)
            firstBit
        } else {
            rootCube.dimensions.count
        }
        return DimensionCollection(Array(newDimCount) { rootCube.dimensions[it] }, rootCube.name)
    }

    private val enabledDS: Boolean
        get() {
            if (!dynamicCalcEnabled) {
                return false
            }

            if (!dynamicCalcAndStored) {
                return false
            }

            val pDS = rootCube.properties["enabledDS"]
            // A blank value disables the cache, and otherwise String.toBoolean accepts only true,
            // ignoring case.
            if (pDS.isBlank()) {
                return false
            }

            return pDS.toBoolean()
        }

    fun getDSCachePartition(basePartitionItem: IPartitionItem): IPartitionItem {
        val dscachePartitionId = _baseToCache[basePartitionItem.id]
        // A cache item fails here because its entry is -1.
        require(dscachePartitionId >= 0)
        // Int.MAX_VALUE 表示没有对应的缓存分区
        if (dscachePartitionId == Int.MAX_VALUE) {
            return EmptyPartitionItem
        }

        return partitionItems[dscachePartitionId]
    }

    fun isBasePartition(partitionItem: IPartitionItem): Boolean {
        val cacheBaseId = _baseToCache[partitionItem.id]
        return cacheBaseId >= 0
    }

    fun getPartitionCubeMetadata(partitionItem: IPartitionItem): Cube {
        return _subCube[partitionItem.id]
    }
}
