/*
 * Base for iterators over merged redo records. It holds a RecordMerger built from the logger and
 * the two flags, and subclasses store each result in _current.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.collections.IReferenceIterator

abstract class AbstractRecordMerger(
    redoLogger: SeqRedoLogger,
    isRedoMerger: Boolean = true,
    isIndexBuilder: Boolean = false,
) : IReferenceIterator<RedoRecordWithPage>, Closeable {

    val recordMerger = RecordMerger(redoLogger, isRedoMerger, isIndexBuilder)
    var _current: RedoRecordWithPage? = null

    override val current: RedoRecordWithPage
        get() {
            // Reading current before a record is stored, or after _current is set to null, throws.
            val c = _current
            if (c != null)
                return c
            else throw NullPointerException("error,current is null")
        }


}
