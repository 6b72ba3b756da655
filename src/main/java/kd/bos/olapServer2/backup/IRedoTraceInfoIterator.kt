/*
 * Iterator over redo page trace info that exposes a nullable deadline.
 */
package kd.bos.olapServer2.backup

interface IRedoTraceInfoIterator : Iterator<RedoPageTraceInfo> {
    fun getCurrentDeadlineTime(): Long?
}
