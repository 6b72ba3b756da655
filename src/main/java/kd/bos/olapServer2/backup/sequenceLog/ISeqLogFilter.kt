package kd.bos.olapServer2.backup.sequenceLog

/**
 * matchEntry decides per log file and matchRecord decides per record read from it.
 */
interface ISeqLogFilter<T> {

    /**
     * when true , stop read subsequent log file
     */
    fun matchEntry(entry: SeqLogEntry): Boolean

    /**
     * when true , consume record
     */
    fun matchRecord(record: T): Boolean
}
