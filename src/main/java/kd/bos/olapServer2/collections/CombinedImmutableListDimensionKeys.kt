package kd.bos.olapServer2.collections

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Presents one Int list per dimension as a list of dimension keys: row i takes lists[d][i] as its
 * member of dimension d. All lists must hold the same number of rows.
 */
class CombinedImmutableListDimensionKeys(private val lists: Array<IImmutableListInt>) : IImmutableList<IDimensionKeys>, IListEqualEx<IDimensionKeys> {
    override val count: Long
        get() = if (lists.isEmpty()) 0L else lists[0].count

    /**
     * Each call returns a new key, so a returned key stays valid after later reads.
     */
    override operator fun get(index: Long): IDimensionKeys {
        return IntArrayDimensionKeys(IntArray(lists.size) { lists[it][index] })
    }

    /**
     * Compares member by member in place and stops at the first mismatch.
     */
    override fun isValueAtIndex(index: Long, value: IDimensionKeys): Boolean {
        if (value.count != lists.size) return false
        for (i in lists.indices) {
            if (lists[i][index] != value[i]) return false
        }
        return true
    }
}
