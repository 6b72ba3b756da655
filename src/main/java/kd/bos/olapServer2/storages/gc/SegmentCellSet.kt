/*
 * Transposes 65536 consecutive rows of keys into one reused int array per column, so each fill
 * overwrites the arrays the previous fill returned.
 */
package kd.bos.olapServer2.storages.gc

import kd.bos.olapServer2.collections.IImmutableList

internal class SegmentCellSet(columnSize: Int) {
    private val _columns = Array<IntArray>(columnSize) { IntArray(65536) }
    fun fill(source: IImmutableList<IntArray>, startIndex: Long): Array<IntArray> {
        var columns = _columns
        for (i in 0 until 65536) {
            var keys = source[startIndex + i]
            var length = keys.size
            for (j in 0 until length) {
                columns[j][i] = keys[j]
            }
        }
        return columns
    }
}
