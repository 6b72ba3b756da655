/*
 * One action run through execute, which takes no arguments and returns nothing.
 */
package kd.bos.olapServer2.transactions

interface IRollbackExecutor {
    fun execute()
}
