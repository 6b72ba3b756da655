/*
 * Reads redo pages whose range runs from the slave context's next read page to its next write
 * page, and walks them as a reference-style iterator: next() fetches a page and current returns
 * it. Resources opened while building the page sequence are kept in needCloseThings, and close()
 * releases them.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable

import kd.bos.olapServer2.backup.sequenceLog.NeedCloseThings
import kd.bos.olapServer2.backup.sequenceLog.RedoFilter
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoReader
import kd.bos.olapServer2.collections.IReferenceIterator

class RedoPageCombineReader(redoLogger: SeqRedoLogger, lsnContext: SlaveLSNContext): IReferenceIterator<ReadedRedoPage>, Closeable {
    private val needCloseThings = NeedCloseThings()
    private val redoPageItr: Iterator<ReadedRedoPage>
    private var _current: ReadedRedoPage? = null//不允许给null

        init {
        val leftLsn = lsnContext.nextReadPage
        val rightLsn = lsnContext.nextWritePage
        val redoFilter = RedoFilter(leftLsn, rightLsn)
        val seqRedoReader = SeqRedoReader()
        redoPageItr = redoLogger.readAsSequence(redoFilter, seqRedoReader, needCloseThings).iterator()
    }

    override val current: ReadedRedoPage get() {
        // _current starts as null, so reading current before a successful next() throws.
        return _current?: throw NullPointerException("error, current is null")
    }

    override fun next(): Boolean {
        if (redoPageItr.hasNext()) {
            _current = redoPageItr.next()
            return true
        }
        return false
    }

    override fun close() {
        needCloseThings.close()
    }
}
