package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IIterator

import org.roaringbitmap.RoaringBitmap

/**
 * Passes on only the rows of parent whose member of the one selected dimension field has not been
 * passed before. The seen member positions are kept in a bitmap on the heap.
 */
class SingleDistinctFilter(private val parent: IQueryReader, private val field: IDimensionSelectField, query: Query) : IIterator {
    private val seen = RoaringBitmap()

    init {
        require(query.dimensions.count >= 1)
    }

    override fun next(): Boolean {
        while (parent.next()) {
            if (seen.checkedAdd(field.current)) {
                return true
            }
        }
        return false
    }
}
