/*
 * Reads redo pages for one cube, pushing each page's matching records onto a stack and popping
 * them in reverse order. Plain DDL records and other non-DML records are collected directly. Other
 * DDL records and all DML records go through the merger's undo merge, which yields a record only
 * when it is complete. Collected records form one RedoPageRecords stamped with the first record's
 * page LSN and timestamp, which current hands out once.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.Stack

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.collections.IReferenceIterator

abstract class AbstractTraceUndoReader(redoLogger: SeqRedoLogger, private val cubeId: Int) :
    IReferenceIterator<RedoPageRecords>, Closeable {

    abstract val redoPageItr: Iterator<ReadedRedoPage>
    override val current: RedoPageRecords
        get() = getResult()

    private var _current: RedoPageRecords? = null

    /**
     * Holds the matching records of the current page; popping reverses their order within that
     * page.
     */
    private var undoPageRecord = Stack<RedoRecordWithPage>()


    private fun getResult(): RedoPageRecords {
        val tmp = _current
        // Reading current clears it, so a second read without calling next throws.
        _current = null
        return tmp ?: throw NullPointerException("error, current is null")
    }

    private val merger = RecordMerger(redoLogger, false)

    override fun next(): Boolean {
        return undoNext()
    }


    private fun undoNext(): Boolean {
        pushPageRecord()
        while (undoPageRecord.isNotEmpty()) {
            val redoRecordWithPage = undoPageRecord.pop()
            when (redoRecordWithPage.record) {
                is IDDLRecord -> {
                    when (redoRecordWithPage.record) {
                        is DDLRecordV0, is DDLRecord -> {
                            addRecord(redoRecordWithPage)
                        }

                        else -> {
                            merge { merger.mergeUndoDDLRecord(redoRecordWithPage) }
                        }
                    }
                }

                is IDMLRecord -> {
                    merge { merger.mergeUndoDMLRecord(redoRecordWithPage) }
                }

                else -> {
                    addRecord(redoRecordWithPage)
                }
            }
            // A result is returned only when a page is fully drained. A page that yields nothing,
            // for example only TranStatus records or unfinished merges, makes the loop pull the
            // next page.
            if (undoPageRecord.isEmpty() && _current != null) return true
            else if (undoPageRecord.isEmpty() && _current == null) {
                pushPageRecord()
            }
        }
        return false
    }

    private fun merge(action: () -> RedoRecordWithPage?) {
        val completedRecord = action()
        if (completedRecord != null) {
            addRecord(completedRecord)
        }
    }

    private fun addRecord(recordWithPage: RedoRecordWithPage) {
        // Transaction status records are dropped and never reach the output.
        if (recordWithPage.record.redoType == RedoType.TranStatus) return
        if (_current == null) {
            _current =
                RedoPageRecords(
                    recordWithPage.startPage.pageLSN,
                    recordWithPage.startPage.timestamp,
                    mutableListOf(recordWithPage)
                )
        } else {
            _current?.records?.add(recordWithPage)
        }

    }

    private fun pushPageRecord() {
        // Pages with no records for this cube leave the stack empty, so reading continues until
        // one matches or the pages run out.
        while (undoPageRecord.empty() && redoPageItr.hasNext()) {
            val page = redoPageItr.next()
            while (page.hasNext()) {
                val record = page.next()
                val redoRecord = RedoRecordWithPage(RedoPageInfo(page), record)
                if (record.cubeId == cubeId) {
                    undoPageRecord.push(redoRecord)
                }
            }
        }
    }


}
