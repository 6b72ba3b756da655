package kd.bos.olapServer2.transactions

/**
 * A transaction of one cube, begun by TransactionManager.beginTransaction and ended by commit or
 * rollback.
 */
interface ITransaction {
    val type: TransactionTypes
    val cubeName: String
    val state: TransactionStatus
    val version: Long
    val startTime: Long

    fun commit()

    fun rollback()
}
