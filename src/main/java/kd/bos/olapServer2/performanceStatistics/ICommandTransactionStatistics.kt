package kd.bos.olapServer2.performanceStatistics

/**
 * Statistics of a command that runs in a transaction: the version of that transaction, -1 until
 * it is known.
 */
interface ICommandTransactionStatistics {
    val transactionVersion: Long

    fun updateTransactionVersion(newTransactionVersion: Long)
}
