/*
 * Wraps a redo record whose head type must be TranStatus, checked in init before the status byte
 * is read. The status comes from body.get() once during construction, which moves the buffer's
 * position on by one, while redoType, cubeId and tid read through to the head.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer

import kd.bos.olapServer2.transactions.TransactionStatus

class TranStatusRecord(val head: IRedoRecordHead, val body: ByteBuffer):ITranStatusRecord {
    override val redoType: RedoType
        get() { return head.type }
    override val cubeId: Int
        get() = head.cubeId
    override val isOlapLevel: Boolean= false
    override val tid: Long
        get() = head.tid

    init {
        require(head.type == RedoType.TranStatus)
    }

    private val _transactionStatus = readTranStatus()
    private fun readTranStatus(): TransactionStatus {
        return TransactionStatus.byteToTranStatus(body.get())
    }

    override val tranStatus: TransactionStatus
        get() = _transactionStatus

    override fun toString(): String {
        return "cubeID: ${head.cubeId}, tid: ${head.tid}, ${tranStatus}\n"
    }
}
