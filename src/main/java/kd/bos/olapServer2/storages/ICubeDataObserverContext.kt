/*
 * Exposes the state of one written row to observers: its cube, partition, key and indexes, the
 * optional workspace and transaction, and the undo tid with the original values.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.transactions.WriteTransaction

interface ICubeDataObserverContext {
    val cubeId: Int
    val partitionId: Int
    //可能为空
    val currentCubeWorkspace: AbstractCubeWorkspace?
    val transaction: WriteTransaction?
    val index: Long
    //此行的序号
    val globalIndex: Long

    val keyInPartition: IDimensionKeys
    val undoTid: Long
    val originalValues: IMeasureValues
    val option: InputRowWriterOption
}
