/*
 * Filters a parent query reader so that each distinct combination of dimension values is returned
 * only once. Construction builds, for each query dimension, the member positions a key can take,
 * and uses their range to choose a long-keyed or BigInteger-keyed set backed by pooled byte
 * buffers. Each next() copies the select fields' current values into the shared row key, skips
 * rows whose key is already in the set, and records the new key. close() releases the buffers held
 * by the provider.
 */
package kd.bos.olapServer2.selects

import java.io.Closeable
import java.math.BigInteger

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IMutableSet
import kd.bos.olapServer2.collections.IntArrayDimensionKeys
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.BigIntegerConverter
import kd.bos.olapServer2.memoryMappedFiles.BigIntegerEqualityComparer
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableConvertibleIndexMap
import kd.bos.olapServer2.memoryMappedFiles.MutableConvertibleIndexMapLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListBigIntegerEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableListSharedLongEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableSetLong
import kd.bos.olapServer2.memoryMappedFiles.MutableSetT
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.storages.converters.DimensionKeysWithoutCubeBigIntConverter
import kd.bos.olapServer2.storages.converters.DimensionKeysWithoutCubeLongConverter

class DistinctQueryReader(
    private val parent: IQueryReader,
    pool: ByteBufferResourcePool,
    private val cube: Cube,
    private val query: Query,
    private val dimSelectFields: Array<IDimensionSelectField>
) : IIterator,
    Closeable {
    /**
     * Supplies the buffers for both set containers, which come from the pool; close() releases
     * them through this provider.
     */
    private val resProvider = CachedByteBufferProvider(pool)
    private val multiSet: IMutableSet<IDimensionKeys>
    /**
     * Key slots for the current row, one per query dimension, refilled in place by fillRowKey; -1
     * marks a slot not yet filled.
     */
    val data = IntArray(query.dimensions.count) { -1 }
    private val rowKey = IntArrayDimensionKeys(data)

    init {
        // Requires one select field per query dimension, so every slot in data is written on each
        // row.
        require(rowKey.count == dimSelectFields.size)
        // Both containers start with metadata 0 and grow as keys are added.
        val bucketsMetadata = VirtualArrayMetadata(0)
        val bucketsRes = MutableBigFullSegmentContainer.createContainer(resProvider, "", "buckets", "dat")
        val valueMetadata = VirtualListMetadata(0)
        val valueRes =
            MutableBigFullSegmentContainer.createContainer(resProvider, "", "entries", "dat")
        val bucket = MutableArrayLong(bucketsMetadata, bucketsRes)
        val dimInfo = getDimInfo()
        val converter = LongConverter(dimInfo)
        // Keys that fit in a long use the compact long set, otherwise keys are stored as BigInteger
        if (converter.maxValue < BigInteger.valueOf(Long.MAX_VALUE)) {
            // For example, a converter maxValue of 1,000 stays on this path; only a maxValue at or
            // above Long.MAX_VALUE takes the BigInteger path.
            val valueList = MutableListSharedLongEntry(valueMetadata, valueRes)
            val longSet = MutableSetLong(bucket, valueList)
            val dimKeysConverter = DimensionKeysWithoutCubeLongConverter(converter)
            multiSet = MutableConvertibleIndexMapLong(dimKeysConverter, longSet)
        } else {
            val bigIntegerConverter = BigIntegerConverter(dimInfo)
            val dimKeysConverter = DimensionKeysWithoutCubeBigIntConverter(bigIntegerConverter)
            val valueList = MutableListBigIntegerEntry(
                valueMetadata,
                valueRes,
                bigIntegerConverter.maxValue.toByteArray().size
            )
            val bigIntSet = MutableSetT(bucket, valueList, BigIntegerEqualityComparer)
            multiSet = MutableConvertibleIndexMap(dimKeysConverter, bigIntSet)
        }
    }

    /**
     * Returns, for each query dimension in query order, the positions of the members a key can
     * take: those named by dimension filters inside the query filter, merged when several filters
     * name the same dimension, or all members of the dimension when no filter names it.
     */
    private fun getDimInfo(): Array<IntArray> {
        val dimNames = query.dimensions.map { it.name }

        val dimInfo = Array(dimNames.size) { DimensionFilter(cube.dimensions[dimNames[it]]) }
        // Maps a cube dimension position to its index among the query dimensions, or -1 when the
        // query does not use that dimension.
        val indexMap = IntArray(cube.dimensions.count) { -1 }
        dimNames.forEachIndexed { index, name -> indexMap[cube.dimensions[name].position] = index }
        val filter = query.filter
        if (filter != null) {
            val dimFilterList = mutableListOf<DimensionFilter>()
            fillChildrenFromFilter(filter, dimNames, dimFilterList)
            for (dimFilter in dimFilterList) {
                val dimension = dimFilter.dimension
                val members = dimFilter.members
                val index = indexMap[dimension.position]
                // Holds because fillChildrenFromFilter keeps only filters whose dimension is in
                // dimNames.
                require(index != -1)
                dimInfo[index].members.addAll(members)
            }
        }
        for (dimIndex in dimNames.indices) {
            if (dimInfo[dimIndex].members.isEmpty()) {
                dimInfo[dimIndex].members.addAll(cube.dimensions[dimNames[dimIndex]].members)
            }
        }
        return Array(dimInfo.size) { dimInfo[it].members.map { p -> p.position }.toIntArray() }
    }

    /**
     * Collects, depth first, every descendant DimensionFilter of filter whose dimension is one of
     * dimNames; a child's own descendants are added before the child.
     */
    private fun fillChildrenFromFilter(
        filter: Filter,
        dimNames: List<String>,
        mutableList: MutableList<DimensionFilter>
    ) {
        if (filter.hasChildren) {
            for (child in filter.children) {
                fillChildrenFromFilter(child, dimNames, mutableList)
                if (child is DimensionFilter && dimNames.contains(child.dimension.name)) {
                    mutableList.add(child)
                }
            }
        }
    }

    /**
     * Writes each select field's current value into data, which rowKey wraps, so rowKey matches
     * the parent's current row.
     */
    private fun fillRowKey() {
        dimSelectFields.indices.forEach { data[it] = dimSelectFields[it].current }
    }

    /**
     * Advances the parent until its row has an unseen key, records that key and returns true, or
     * returns false once the parent runs out. Example: with parent keys (1,2), (1,2), (3,4), the
     * first call gives (1,2) and the second skips the repeat and gives (3,4).
     */
    override fun next(): Boolean {
        if (!parent.next()) return false
        fillRowKey()
        while (multiSet.contains(rowKey)) {
            if (!parent.next()) return false
            fillRowKey()
        }
        // Adds the key so later rows with the same key are skipped; the parent stays on this row
        // for the caller to read.
        multiSet.getOrPut(rowKey)
        return true
    }

    override fun close() {
        resProvider.close()
    }

    companion object {
        /**
         * limitCount reads and writes this config item's value, which is created with 1_000_000, 1
         * and Long.MAX_VALUE.
         */
        internal val limitCountConfigItem: OlapConfigItem.OlapConfigLongTypeItem =
            OlapConfigItem.OlapConfigLongTypeItem("Query_DistinctLimitCount", 1_000_000, 1, Long.MAX_VALUE)
        var limitCount: Long
            get() = limitCountConfigItem.value
            set(value) {
                limitCountConfigItem.value = value
            }
    }
}
