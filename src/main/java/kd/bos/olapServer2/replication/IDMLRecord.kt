/*
 * Contract for a replayable data change: decoding an inserted row or updated measures, reading the
 * undo image, and joining fragments.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter

interface IDMLRecord : IRedoRecord{

    fun replayDML(cube: CubeWorkspace, writer: IInputRowWriter, row: InputRow, isSkip: Boolean, isAddOrUpdate: Boolean = false)

    /**
     * for insert
     */
    fun getRow(row: InputRow, realDimensionCount: Int)


    /**
     *  for update
     */
    fun getMeasures(row: InputRow)

    val undoTid: Long

    fun getUndoValues(row: InputRow)

    val partitionId: Int

    val rowIndex: Long

    /**
     * Marks the last fragment; together with isBofDML it bounds the records that consolidate
     * joins.
     */
    fun isEofDML(): Boolean

    // 合并两条数据，重写返回一条
    fun consolidate(record: IDMLRecord): IDMLRecord

    fun isBofDML(): Boolean
}
