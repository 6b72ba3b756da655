/*
 * Replays one logged row change through an input row writer. The shared InputRow is reset and then
 * filled by the record's getters. Updates and compensations write measure values at a partition
 * and row index, while inserts write keys and measures. Backup replay uses writer calls that take
 * no undo values, or no row index for inserts. Every record reports itself as both the start and
 * the end of its DML.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.IInputRowWriter4Redo
import kd.bos.olapServer2.storages.StaticMeasureValueCollection

abstract class AbstractDMLRecord(val head: IRedoRecordHead, val body: ByteBuffer) : IDMLRecord {
    override val redoType: RedoType get() = head.type
    override val cubeId: Int get() = head.cubeId
    override val isOlapLevel: Boolean get() = false
    override val tid: Long get() = head.tid

    override fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean, is4BackupReplay: Boolean) {
        row.reset()
        when (redoType) {
            RedoType.UPDATE -> {
                // Skipped updates write nothing.
                if (isSkip)
                    return

                if (is4BackupReplay) {
                    // Backup replay writes only the new values, and the cast requires the writer
                    // to implement IInputRowWriter4Redo.
                    getMeasures(row)
                    (writer as IInputRowWriter4Redo).update4Redo(partitionId, rowIndex, row.values)
                } else {
                    // 通过UNDO行日志还原undoValues[] 通过redo行日志还原 values[]
                    getUndoValues(row)
                    // Undo values are copied out because the following reset and getMeasures reuse
                    // the same row storage.
                    val undoValues = StaticMeasureValueCollection(row.values.count)
                    for (i in 0 until row.values.count) undoValues[i] = row.values.getMeasureValue(i)
                    row.reset()

                    getMeasures(row)
                    writer.update4Redo(partitionId, rowIndex, row.values, undoValues)
                }
            }

            RedoType.Compensation -> {
                if (isSkip){
                    return
                }

                getMeasures(row)
                // Compensation passes null for the undo values.
                writer.update4Redo(partitionId, rowIndex, row.values, null)
            }
            RedoType.INSERT -> {
                // Marked dimensions of the partition are not stored in the record. With 5 keys and
                // 2 marked dimensions in the partition, only 3 keys are read, and a negative
                // partition id reads all keys.
                val removedDimensionCount = if (partitionId >= 0)
                    cube.metadata.partitionItems[partitionId].markDimensionsAndMembers.size else 0
                getRow(row, row.keys.count - removedDimensionCount)
                // Skipped inserts are still written, but with their measures cleared.
                if (isSkip){
                    clearMeasures(row)
                }

                if (is4BackupReplay)
                    writer.addOrUpdate4Redo(partitionId, row.keys, row.values)
                else
                    writer.add4Redo(partitionId, row.keys, row.values, rowIndex)
            }
            else -> throw NotSupportedException("not supported type: $redoType")
        }
    }

    /**
     * Sets each measure to undefined, except those holding ignoreValue, which stay as they are.
     */
    protected fun clearMeasures(row: InputRow){
        for (i in 0 until row.values.count){
            if (row.values.getMeasureValue(i) != ignoreValue){
                row.setMeasureValue(i, undefined)
            }
        }
    }

    override fun isEofDML(): Boolean {
        return true
    }

    override fun isBofDML(): Boolean {
        return true
    }

    open fun dmlRecordToString(): String {
        // Types other than UPDATE, Compensation and INSERT throw here, as they do in replayDML.
        return when (redoType) {
            RedoType.UPDATE -> "cubeID: ${head.cubeId}, tid: ${head.tid}, update, partitionID: $partitionId, rowIndex: $rowIndex, undoTid : $undoTid\n"
            RedoType.Compensation -> "partitionID: $partitionId, compensation, rowIndex: $rowIndex, rollbackTid: $undoTid\n"
            RedoType.INSERT -> "cubeID: ${head.cubeId}, tid: ${head.tid}, insert, index: $rowIndex\n"
            else -> throw NotSupportedException("not support such type: ${head.type.name}")
        }
    }

    override fun toString(): String {
        return dmlRecordToString()
    }
}
