/*
 * Walks the mapping rows that one dimension's aggregation dependency table gives for a target key,
 * and rewrites that dimension's slot in a cell key with each row in turn. reset fills a reusable
 * cache with the rows and moves to the first one. addNext then steps through them in a cycle and
 * reports when it wraps back to the start. shieldAgg can shrink how many rows are used, and the
 * operator and stored flag always come from the row last selected.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.IntArrayDimensionKeys

/**
 * 维度成员聚合依赖步骤
 */
internal class AggTargetRowStep(private val mappingTable: IDimensionAggDependencyMappingTable) {
    private val _dimensionPosition: Int
    val dimensionPosition: Int get() = _dimensionPosition

    /**
     * Each reset call refills this buffer through mappingTable.mappingRows; rows read later by
     * index come from the latest call.
     */
    private val localRowsCache: LocalSafeArray = LocalSafeArray.create()
    private var currentIndex: Int = -1
    /**
     * This can be less than the cache size after shieldAgg, and addNext cycles only over the first
     * size rows.
     */
    private var size: Int
    /**
     * Until reset finds rows, getCurrentOperator, isStored and transform read this invalid
     * placeholder row.
     */
    private var currentMappingRow: MemberAggDependencyMappingRow = MemberAggDependencyMappingRow.invalidMappingRow

    /**
     * 获取当前映射行的聚合类型
     */
    fun getCurrentOperator(): AggOperators {
        return AggOperators.getOperator(currentMappingRow.aggOperator)
    }

    fun isStored(): Boolean {
        return currentMappingRow.isStored
    }

    val onlyOneRow: Boolean
        get() = size == 1

    /**
     * 按当前映射行转换key中本维度(_dimensionPosition)的成员Key。
     */
    fun transform(key: IntArray) {
        currentMappingRow.transform(key, _dimensionPosition)
    }

    /**
     * 根据target获取映射行，并定位到第一行；没有映射行时返回false。
     */
    fun reset(target: IntArray): Boolean {
        mappingTable.mappingRows(IntArrayDimensionKeys(target), localRowsCache)
        size = localRowsCache.size
        if (size > 0) {
            currentMappingRow = localRowsCache.get(0)
            currentIndex = 0
            return true
        } else {
            return false
        }
    }

    /**
     * 重置指针
     */
    fun resetLastStep() {
        currentIndex = -1
    }

    /**
     * 有效行数截取为开头连续的可屏蔽映射行数，没有这样的行时返回true
     */
    fun shieldAgg(): Boolean {
        // Example: shield flags [true, true, false] give size 2 and false; flags [false, ...] give
        // 0 and true; all true keeps every row.
        size = (0 until localRowsCache.size).firstOrNull { !localRowsCache.get(it).isShieldAgg } ?: localRowsCache.size
        return size == 0
    }

    /**
     * 按下一映射行转换cellKey，并设置currentMappingRow
     * @return 是否回到了第一行
     */
    fun addNext(cellKey: IntArray) : Boolean {
        // Example: with size 3 and index 2, the index becomes 3, wraps to row 0, and returns true;
        // after resetLastStep the first call lands on row 0 and returns false.
        currentIndex++
        if (currentIndex >= size) {
            currentIndex = 0
            currentMappingRow = localRowsCache.get(currentIndex)
            currentMappingRow.transform(cellKey, _dimensionPosition)
            return true
        } else {
            currentMappingRow = localRowsCache.get(currentIndex)
            currentMappingRow.transform(cellKey, _dimensionPosition)
        }
        return false
    }


    init {
        _dimensionPosition = mappingTable.dimension.position
        size = localRowsCache.size
    }
}
