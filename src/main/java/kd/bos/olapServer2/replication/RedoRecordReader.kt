/*
 * Gives callers redo records by reading the logger's redo path through ReadedRedoFile and merging
 * them with RedoMerger; close() closes only the file reader.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger

/**
 * 对外的日志读取类
 */
class RedoRecordReader(redoLogger: SeqRedoLogger, lsnContext: SlaveLSNContext) : AbstractRedoReader() {
    override val merger: AbstractRecordMerger
    //read page的顺序读取器
    override val redoPageItr: ReadedRedoFile

    init {
        redoPageItr = ReadedRedoFile(redoLogger.redoPath, lsnContext)
        // Built after redoPageItr because the merger reads from it.
        merger = RedoMerger(redoLogger, redoPageItr, lsnContext)
    }

    override fun close() {
        redoPageItr.close()
    }
}
