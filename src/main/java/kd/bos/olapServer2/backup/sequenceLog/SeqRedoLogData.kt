/*
 * Wraps a read redo page as a sequence-log record whose id is the page LSN; reading its time
 * throws UnsupportedOperationException.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kd.bos.olapServer2.replication.ReadedRedoPage

internal class SeqRedoLogData(val redoPage: ReadedRedoPage) : ISeqLogRecord {
    override val id: Long
        get() = redoPage.pageLSN
    override val time: Long
        get() = throw UnsupportedOperationException()
}
