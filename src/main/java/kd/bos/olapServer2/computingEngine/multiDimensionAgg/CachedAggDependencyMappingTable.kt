/*
 * Filters one dimension's aggregation dependency rows down to the members an axis selects, and
 * caches the filtered rows per member. mappingRows reads the member position from the key and
 * looks it up in mapToTarget. On a miss, createFromSourceAndCache builds the rows: it filters the
 * cache-side table's rows, may drop a lone self row, prepends the ALL row when ALL passes the
 * filter, and merges rows from the optional custom table. Frozen source collections are filtered
 * through _sharedResultCache so equal sources reuse one result. Non-frozen and merged results are
 * stored in mapToTarget under the write lock, and nullCache marks a member with no dependency.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.write

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.SplitIntHashMap
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.DimensionFilter

internal class CachedAggDependencyMappingTable : IDimensionAggDependencyMappingTable {
    private val sourceFromCache: IDimensionAggDependencyMappingTable;
    private val sourceFromCustom: IDimensionAggDependencyMappingTable?;
    /**
     * Member positions kept from the source rows; it also decides which members get their own
     * stored row in mappingRows.
     */
    private val filter: INumberSetFilter;
    private val includeAggSelfToSelf: Boolean;

    private val dimensionPosition: Int;
    private val mapToTarget = SplitIntHashMap.create<MemberAggDependencyMappingRowCollection>(8)
    private val lock = ReentrantReadWriteLock();
    /**
     * True only when the dimension has an "ALL" member and the filter matches its position.
     */
    private val containALLMember: Boolean

    constructor(axis: Axis, sourceFromCache: IDimensionAggDependencyMappingTable, sourceFromVirtual: IDimensionAggDependencyMappingTable? = null, includeAggSelfToSelf: Boolean)
    : this(axis.toFilter(), sourceFromCache, sourceFromVirtual, includeAggSelfToSelf);

    /**
     * sourceFromCache和sourceFromCustom是两个关于相同维度的"依赖计算关系"表。
     */
    constructor(filter: INumberSetFilter, sourceFromCache: IDimensionAggDependencyMappingTable, sourceFromCustom: IDimensionAggDependencyMappingTable? = null, includeAggSelfToSelf: Boolean) {
        this.filter = filter;
        this.sourceFromCache = sourceFromCache;
        this.sourceFromCustom = sourceFromCustom;
        this.includeAggSelfToSelf = includeAggSelfToSelf;
        // Both tables must share the same Dimension instance (identity check), or construction
        // fails with IllegalArgumentException.
        require(sourceFromCustom == null || this.sourceFromCache.dimension === sourceFromCustom.dimension);
        dimensionPosition = this.dimension.position
        // The contains check comes first, so members["ALL"] is only read when ALL exists.
        this.containALLMember = this.dimension.members.contains("ALL") && this.filter.match(dimension.members["ALL"].position);
    }

    override val dimension: Dimension
        get() = sourceFromCache.dimension

    /**
     * Rows are resolved per member through collections, so this table never reports a single
     * inline target.
     */
    override val isAllMapToOneTarget: Boolean
        get() = false

    override val notAnyExpressionRule: Boolean
        get() = sourceFromCache.notAnyExpressionRule

    override val sourceVersion: Long
        get() = sourceFromCache.sourceVersion

    private var _mappingRow4ALLMember: MemberAggDependencyMappingRow? = null
    private fun getMappingRow4ALLMember(): MemberAggDependencyMappingRow {
        // Built on first use as a PLUS row targeting ALL, then reused for every member of this
        // instance.
        return _mappingRow4ALLMember ?: MemberAggDependencyMappingRow.create(dimension.members["ALL"].position, AggOperators.PLUS, false, false, true)
            .also { _mappingRow4ALLMember = it }
    }

    override fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray) {
        val memberPosition = factor[dimensionPosition]
        // A miss builds the rows and may store them; frozen results are not stored, so their
        // members take this path again and are served from _sharedResultCache.
        val mappingRows = mapToTarget[memberPosition] ?: createFromSourceAndCache(memberPosition);
        if (nullCache === mappingRows) { //本维成员不依赖其他
            if (containALLMember) {
                result.reset(getMappingRow4ALLMember().value);
            } else {
                result.clear();
            }
        } else {
            mappingRows.mappingRows(factor, result)
        }
        // This runs after the dependency rows are set, including the nullCache case, so a selected
        // stored member always contributes to itself.
        if (filter.match(memberPosition) && !dimension.isCalculatedMember(memberPosition)) {
            result.autoInsertStoredMember(memberPosition);
        }
    }

    /**
     * Returns null when the source has no rows, nullCache or a shared collection for frozen
     * sources, and a filtered copy otherwise.
     */
    fun createFromSource(memberPosition: Int): MemberAggDependencyMappingRowCollection? {
        val sourceRows = sourceFromCache.tryGetMappingRows(memberPosition);
        if (sourceRows == null) { //本维成员不依赖其他
            return null
        }
        if (sourceRows.isFrozen) {
            // Filtering happens once per source collection key; later members with the same source
            // get the cached result.
            return _sharedResultCache.getOrPut(sourceRows) {
                sourceRows.copyWithFilter(filter)?.let { rows ->
                    if (rows.isFrozen) {
                        if (containALLMember) {
                            MemberAggDependencyMappingRowCollection(rows.mappingRow).also {
                                it.add(0, getMappingRow4ALLMember())
                                it.addRef()
                            }
                        } else {
                            rows
                        }
                    } else {
                        if (containALLMember) {
                            rows.add(0, getMappingRow4ALLMember())
                        }
                        rows.addRef()
                        rows
                    }
                } ?: nullCache
            }
        }
        var copy = sourceRows.copyWithFilter(filter)
        if (containALLMember) {
            // Same instance means the filter removed nothing; copying keeps the ALL insertion out
            // of the source collection.
            if (copy === sourceRows) { //没变
                copy = MemberAggDependencyMappingRowCollection(sourceRows.mappingRow).also {
                    it.add(0, getMappingRow4ALLMember())
                }
            } else {
                // A null copy stays null, so the member later resolves to nullCache and
                // mappingRows emits only the ALL row.
                copy?.add(0, getMappingRow4ALLMember())
            }
        }
        return copy
    }

    private fun createFromSourceAndCache(memberPosition: Int): MemberAggDependencyMappingRowCollection {
        var copy = createFromSource(memberPosition);
        if (copy != null && nullCache !== copy
            && !includeAggSelfToSelf && copy.mappingRow.size == 1) {
            // toInt keeps the low 32 bits of the row, which are compared with the member position
            // below.
            val row = copy.mappingRow[0]
            // a single row pointing back at the member itself with flag bit 41 set counts as no dependency
            if (row.toInt() == memberPosition && (row and 0x20000000000L) != 0L) {
                copy = null
            }
        }
        if (copy == null) {
            copy = nullCache
        }
        val customRows = sourceFromCustom?.tryGetMappingRows(memberPosition)
        if (customRows != null) {
            // With no cache rows the ALL row goes before the custom rows; otherwise custom rows
            // come first, e.g. custom [c1] and copy [ALL, a] give [c1, ALL, a].
            val array = if (nullCache === copy) {
                if (containALLMember) {
                    longArrayOf(getMappingRow4ALLMember().value, *customRows.mappingRow)
                } else {
                    customRows.mappingRow
                }
            } else {
                longArrayOf(*customRows.mappingRow, *copy.mappingRow)
            }
            copy = MemberAggDependencyMappingRowCollection(array)
            // Merged collections are always new, so they are always stored.
            lock.write {
                mapToTarget[memberPosition] = copy
            }
        } else if (!copy.isFrozen) {
            lock.write {
                mapToTarget[memberPosition] = copy
            }
        }
        return copy
    }

    /**
     * Returns only rows already built by mappingRows; members never requested give null.
     */
    override fun tryGetMappingRows(memberPosition: Int): MemberAggDependencyMappingRowCollection? {
        return mapToTarget[memberPosition];
    }

    /**
     * Keyed by the frozen source collection; values are filtered results or nullCache.
     */
    private val _sharedResultCache = ConcurrentHashMap<MemberAggDependencyMappingRowCollection, MemberAggDependencyMappingRowCollection>()

    companion object {
        // Each MatchBitmapType of the axis maps to one filter; StoredFull keeps every stored
        // member plus the calculated members the axis selects.
        private fun Axis.toFilter(): INumberSetFilter {
            return when (matchBitmapType) {
                MatchBitmapType.Match -> selectToBitmap();
                MatchBitmapType.Empty -> NumberSetFilter(0).whiteListFilter;
                MatchBitmapType.Full -> NumberSetFilter(0).blackListFilter;
                MatchBitmapType.StoredFull -> kotlin.run {
                    StoredFullWithUnitFilter(
                        dimension,
                        selectToBitmap()
                    )
                }
            };
        }

        // Collects unit targets and fixed members into a DimensionFilter member set and uses that
        // set as the filter.
        private fun Axis.selectToBitmap(): INumberSetFilter {
            return DimensionFilter(dimension).let { r ->
                this.units.forEach { r.members.add(it.target) }
                this.fixedMembers.forEach { r.members.add(it) }
                r.members as INumberSetFilter
            }
        }

        // One shared empty collection; callers compare it by identity to mean no dependency.
        private val nullCache = kotlin.run {
            MemberAggDependencyMappingRowCollection().apply {
                addRef()
            }
        }

        private class StoredFullWithUnitFilter(private val dim: Dimension, private val selectBitmap: INumberSetFilter) : INumberSetFilter {
            override fun match(value: Int): Boolean {
                return !dim.isCalculatedMember(value) || selectBitmap.match(value)
            }

            /**
             * Bit i of the result is set when values[start + i] matches, so size must fit in one
             * Long; e.g. values [5, 7, 9], size 3, only 7 matching gives 2.
             */
            override fun match(values: IntArray, start: Int, size: Int): Long {
                require(size <= 64)
                var r: Long = 0
                for (i in 0 until size) {
                    if (match(values[start + i])) {
                        r = r or (1L shl i)
                    }
                }
                return r
            }
        }
    }
}
