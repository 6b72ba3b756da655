package kd.bos.olapServer2.backup.sequenceLog

/**
 * One record of a sequence log. id is the record's version, the order the filters read by; time is
 * the record's epoch millis, null when the log format carries none.
 */
interface ISeqLogRecord {
    val id: Long
    val time: Long?
}
