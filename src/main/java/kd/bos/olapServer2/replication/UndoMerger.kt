/*
 * Replays redo records filtered to one cube and optionally one transaction. Pages are pulled from
 * the iterator one at a time, and their matching records are pushed onto a stack. next() pops
 * them, so records within a page are handed to recordMerger last-first. The stack is refilled only
 * once it is empty.
 */
package kd.bos.olapServer2.replication

import java.util.Stack

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger

open class UndoMerger(redoLogger: SeqRedoLogger, private val redoPageItr: Iterator<ReadedRedoPage>, private val cubeId: Int? = null, private val tid: Long? = null) : AbstractRecordMerger(redoLogger, false) {

    init {
        // A transaction filter without a cube filter is rejected at construction.
        require(!(tid != null && cubeId == null))
    }

    private var undoPageRecords = Stack<RedoRecordWithPage>()

    override fun next(): Boolean {
        pushPageRecord()
        while (undoPageRecords.isNotEmpty()) {
            // merge may return null for a record that produces nothing, in which case the loop
            // refills the stack and keeps going.
            _current = recordMerger.merge(undoPageRecords.pop())
            if (_current != null) {
                return true
            }
            pushPageRecord()
        }
        return false
    }

    override fun close() {
        recordMerger.close()
    }

    private fun pushPageRecord() {
        // Keeps reading pages until one contributes a matching record or the pages run out.
        while (undoPageRecords.empty() && redoPageItr.hasNext()) {
            val tmp = redoPageItr.next()
            while (tmp.hasNext()) {
                val record = tmp.next()
                val pageRecord = RedoRecordWithPage(RedoPageInfo(tmp), record)
                if (tid != null) {
                    if (cubeId == null) continue
                    if (record.cubeId != cubeId) continue
                    if (tid != null && record.tid != tid) continue
                    undoPageRecords.push(pageRecord)
                } else if (cubeId != null) {
                    if (record.cubeId != cubeId) continue
                    undoPageRecords.push(pageRecord)
                } else {
                    undoPageRecords.push(pageRecord)
                }
            }
        }
    }
}
