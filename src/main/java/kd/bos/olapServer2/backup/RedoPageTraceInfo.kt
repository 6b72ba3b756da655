/*
 * Trace data for one redo page: its log sequence number, timestamp and record traces.
 */
package kd.bos.olapServer2.backup

class RedoPageTraceInfo(val lsn: Long, val timeStamp: Long, val records: MutableList<RedoRecordTraceInfo>) {
}
