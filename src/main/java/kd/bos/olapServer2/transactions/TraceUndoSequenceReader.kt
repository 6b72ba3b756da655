/*
 * Traces undo records for chosen rows of one cube between two LSNs. Each row index becomes a key
 * of the form cubeId-rowIndex, such as 3-42 for row 42 of cube 3. These keys go to a
 * TraceUndoPageReader along with the redo log and its bloom filters. Every iterator() call wraps
 * that same reader, and close releases it.
 */
package kd.bos.olapServer2.transactions

import java.io.Closeable

import kd.bos.olapServer2.replication.RedoPageRecords
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.replication.TraceUndoPageReader
import kd.bos.olapServer2.server.ReplicationWorkspace

class TraceUndoSequenceReader(leftLSN: Long, rightLSN: Long, cubeId: Int, rowIndexList: List<Long>, rws: ReplicationWorkspace) : Sequence<RedoPageRecords>, Closeable {
    private val undoRecordPageReader: TraceUndoPageReader
    init {
        val keys = ArrayList<String>()
        for (rowIndex in rowIndexList) {
            val key = "$cubeId-$rowIndex"
            keys.add(key)
        }
        undoRecordPageReader = TraceUndoPageReader(rws.redoSeqLogger, rws.redoBloomFilterContainer, SlaveLSNContext(leftLSN, rightLSN, -1L), cubeId, keys)
    }
    override fun iterator(): Iterator<RedoPageRecords> {
        return UndoRecordIterator(undoRecordPageReader)
    }

    override fun close() {
        undoRecordPageReader.close()
    }
}
