/*
 * Turns cube change events into entries in the current write transaction's localRedo log. Every
 * value is read from ctx when the event fires. When ctx has no transaction, localRedo is null and
 * every callback writes nothing.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsIgnoreValue
import kd.bos.olapServer2.replication.LocalRedo
import kd.bos.olapServer2.transactions.TransactionStatus
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * 事务日志观察器
 * @param ctx 修改的上下文信息
 */
class RedoCubeDataObserver(private val ctx: ICubeDataObserverContext) : ICubeDataObserver {
    private val cubeId get() = ctx.cubeId
    private val partitionId get() = ctx.partitionId
    private val transaction: WriteTransaction? get() = ctx.transaction
    /**
     * Falls back to -1 when ctx has no transaction; localRedo is then null as well, so no record
     * is written with it.
     */
    private val tid get() = transaction?.version ?: -1L
    private val localRedo: LocalRedo? get() = transaction?.localRedo

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        localRedo?.addInsertRecord(tid, cubeId, partitionId, ctx.keyInPartition, value, ctx.index)
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        // An aborted transaction writes a compensation record instead of an update, and the
        // ignore-value check below does not apply to it.
        if (transaction?.state == TransactionStatus.Aborted) {
            localRedo?.addCompensationRecord(tid, cubeId, partitionId, ctx.index, value, ctx.undoTid)
        } else {
            if (!value.allValuesIsIgnoreValue()) {
                val undoValues = ctx.originalValues
                localRedo?.addUpdateRecord(tid, cubeId, partitionId, ctx.index, value, ctx.undoTid, undoValues)
            }
        }
    }

    override fun onForcePartition() {
        localRedo?.forceMerge()
    }

    override fun onFlush() {}
}
