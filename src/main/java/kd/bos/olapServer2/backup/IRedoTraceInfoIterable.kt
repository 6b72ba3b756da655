/*
 * Iterable of redo page trace info with a deadline-aware iterator.
 */
package kd.bos.olapServer2.backup

interface IRedoTraceInfoIterable : Iterable<RedoPageTraceInfo> {
    override fun iterator(): IRedoTraceInfoIterator
}
