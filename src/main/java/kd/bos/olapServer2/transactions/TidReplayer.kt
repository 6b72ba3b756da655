/*
 * Rebuilds each cube's per-row transaction-id maps by replaying redo records from the position
 * given by the LSN context. Insert and update records store the record's tid at its row index,
 * compensation records store its undo tid, and metadata records clear a cube's map.
 * Transaction-status records keep a per-cube count of open transactions in activeCube, and a
 * cube's map is cleared when that count falls back to zero. replay closes the reader when it
 * finishes, so one instance replays once.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.replication.IDDLRecord
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.ITranStatusRecord
import kd.bos.olapServer2.replication.RedoRecordReader
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.SlaveLSNContext
import kd.bos.olapServer2.server.ReplicationWorkspace

class TidReplayer(private val olap: ReplicationWorkspace, lsnContext : SlaveLSNContext) {
    private val recordItr:RedoRecordReader = RedoRecordReader(olap.redoSeqLogger, lsnContext)
    /**
     * Maps a cube id to the number of transactions that have an Active status record but no
     * Committed or Aborted record yet.
     */
    private val activeCube :HashMap<Int, Int> = HashMap()

    fun replay() {
        recordItr.use {
            while (recordItr.next()) {
                val record = recordItr.current.record
                when (record.redoType) {
                    RedoType.METADATA -> dealDDLRecord(record as IDDLRecord)
                    RedoType.INSERT, RedoType.UPDATE -> dealDMLRecord(record as IDMLRecord)
                    RedoType.Compensation -> dealCompensationRecord(record as IDMLRecord)
                    RedoType.TranStatus -> dealTranRecord(record as ITranStatusRecord)
                    else -> {}
                }
            }
        }
    }

    private fun dealDDLRecord(record: IDDLRecord) {
        val cubeId = record.cubeId
        // A metadata record with cube id 0 clears nothing and is only accepted while no cube has
        // an open transaction; otherwise require throws IllegalArgumentException.
        if (cubeId == 0) {
            require(activeCube.isEmpty())
            return
        }
        val cube = olap.olapWorkspace.getCubeWorkspaceByCubeId(cubeId)
        cube.clearTidMap()
    }

    private fun dealDMLRecord(record:IDMLRecord) {
        val tidMap = getTidMap(record.cubeId, record.partitionId)
        tidMap[record.rowIndex] = record.tid
    }

    private fun dealCompensationRecord(record:IDMLRecord) {
        val tidMap = getTidMap(record.cubeId, record.partitionId)
        tidMap[record.rowIndex] = record.undoTid
    }

    private fun dealTranRecord(record: ITranStatusRecord) {
        when(record.tranStatus) {
            TransactionStatus.Active -> {
                val count = activeCube.getOrDefault(record.cubeId, 0)
                activeCube[record.cubeId] = count + 1
            }
            TransactionStatus.Committed -> {
                // With one open transaction left, the map is cleared and the entry removed; with
                // more, the count drops by one. For example, after two Active records for cube 5,
                // the first Committed record leaves a count of 1 and the second clears the map. A
                // cube with no entry gives -1 here and matches neither branch, so its status
                // record changes nothing.
                if (activeCube.getOrDefault(record.cubeId, 0) - 1 == 0) {
                    olap.olapWorkspace.getCubeWorkspaceByCubeId(record.cubeId).clearTidMap()
                    activeCube.remove(record.cubeId)
                } else if (activeCube.getOrDefault(record.cubeId, 0) > 1) {
                    activeCube[record.cubeId] = activeCube.getValue(record.cubeId) - 1
                }
            }
            TransactionStatus.Aborted -> {
                // Aborted records release an open transaction exactly as Committed ones do,
                // including the clear of the map.
                if (activeCube.getOrDefault(record.cubeId, 0) - 1 == 0) {
                    olap.olapWorkspace.getCubeWorkspaceByCubeId(record.cubeId).clearTidMap()
                    activeCube.remove(record.cubeId)
                } else if (activeCube.getOrDefault(record.cubeId, 0) > 1) {
                    activeCube[record.cubeId] = activeCube.getValue(record.cubeId) - 1
                }
            }
            else -> {}
        }
    }

    private fun getTidMap(cubeId:Int, partitionId:Int): IMutableMapLong2Long {
        val cube = olap.olapWorkspace.getCubeWorkspaceByCubeId(cubeId)
        // An unpartitioned cube keeps one map under partition -1, whatever partition id the record
        // carries.
        return if (cube.metadata.enabledPartition)
            cube.partitionWorkspaces.getOrCreate(partitionId).tidMap
        else
            cube.partitionWorkspaces.getOrCreate(-1).tidMap
    }
}
