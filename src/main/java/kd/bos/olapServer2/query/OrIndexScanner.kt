/*
 * Scans the union of several index scanners: an index counts as empty only when every scanner
 * reports it empty.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIndexScanner

class OrIndexScanner (private val scanners: Array<IIndexScanner>) : IIndexScanner
{
    init {
        require(scanners.isNotEmpty())
    }

    override fun isEmptyValue(index: Long): Boolean {
        for (c in scanners)
            if (!c.isEmptyValue(index))
                return false

        return true
    }

    override fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long {
        // The shared empty run is the shortest among the scanners, and any scanner with a valid
        // value at the index ends it with 0.
        var min = maxEmptyCount
        for (s in scanners) {
            val c = s.getNextEmptyCount(index, min)
            if (c == 0L) return 0L
            if (c < min) min = c
        }
        return min
    }

    override fun getNextValidCount(index: Long, minValidCount: Long): Long {

        var columnIndex = 0
        var emptyCount = 0
        var i = 0L

        // Rotates through the scanners, adding each one's valid run from the current end; it stops
        // once every scanner in turn has no run there, or the run reaches minValidCount. For
        // example, if A is valid at 0 to 2 and B at 3 to 4, the runs are 3 and then 2, giving 5.
        while (emptyCount < scanners.size){
            val column = scanners[columnIndex]
            val tmp = column.getNextValidCount(index + i, minValidCount - i)
            if (tmp > 0) {
                i += tmp
                if (i >= minValidCount)
                    return minValidCount

                // the column that just returned its valid run counts as empty at the new position
                emptyCount = 1
            } else {
                ++emptyCount
            }

            ++columnIndex
            if (columnIndex == scanners.size)
                columnIndex = 0
        }
        return i
    }
}
