/*
 * Reads redo pages from a SeqRedoLogger between the context's nextReadPage and nextWritePage and
 * passes the page iterator to a merger that combines the records. When isRedoReader is true, the
 * pages go to a RedoMerger, which can filter by cube and transaction and receives isIndexBuilder;
 * otherwise they go to an UndoMerger. Resources opened while reading are collected in
 * needCloseThings and released by close.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.backup.sequenceLog.NeedCloseThings
import kd.bos.olapServer2.backup.sequenceLog.RedoFilter
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoReader

class RedoMergedRecordCombineReader(redoLogger: SeqRedoLogger,
                                    lsnContext: SlaveLSNContext,
                                    cubeId: Int? = null,
                                    tid: Long? = null,
                                    isRedoReader: Boolean = true,
                                    isIndexBuilder: Boolean = false
) : AbstractRedoReader() {
    override val redoPageItr: Iterator<ReadedRedoPage>
    override val merger: AbstractRecordMerger
    private val needCloseThings = NeedCloseThings()

    init {
        // The iterator is created first because both merger types take it as input.
        redoPageItr = readAsSequence(redoLogger, lsnContext, isRedoReader).iterator()
        merger = if (isRedoReader) {
            RedoMerger(redoLogger, redoPageItr, lsnContext, cubeId, tid, isIndexBuilder)
        } else {
            UndoMerger(redoLogger, redoPageItr, cubeId, tid)
        }
    }


    private fun readAsSequence(logger: SeqRedoLogger, lsnContext: SlaveLSNContext, isRedoReader: Boolean): Sequence<ReadedRedoPage> {
        // The bounds are copied at construction, so later moves of nextReadPage by the merger do
        // not change this filter.
        val leftLsn = lsnContext.nextReadPage
        val rightLsn = lsnContext.nextWritePage
        val redoFilter = RedoFilter(leftLsn, rightLsn)
        val seqRedoReader = SeqRedoReader()
        return logger.readAsSequence(redoFilter, seqRedoReader, needCloseThings, isRedoReader)
    }

    /**
     * Only the read resources are released here; the merger is not closed by this method.
     */
    override fun close() {
        //关闭reader
        needCloseThings.close()
    }
}
