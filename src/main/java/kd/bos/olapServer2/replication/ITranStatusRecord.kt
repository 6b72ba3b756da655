package kd.bos.olapServer2.replication

import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * A redo record that marks a transaction as begun, committed or aborted.
 */
interface ITranStatusRecord : IRedoRecord {
    val tranStatus: TransactionStatus
}
