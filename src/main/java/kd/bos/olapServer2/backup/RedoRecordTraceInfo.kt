/*
 * Carries a redo record's transaction id with an optional traced value, time, storage name and
 * cell index.
 */
package kd.bos.olapServer2.backup

class RedoRecordTraceInfo (
    val transactionId: Long,
    var value: Any? = null,
    var time: String = "",
    var storageName: String = "",
    var cellKeyIndex: Int = -1)
