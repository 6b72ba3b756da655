/*
 * Transaction statuses, each tied to a one-byte code that byteToTranStatus maps back to its
 * status.
 */
package kd.bos.olapServer2.transactions

import kd.bos.olapServer2.tools.Res

enum class TransactionStatus(val code:Byte) {
    Active(1),
    Committed(2),
    Aborted(3),
    Idle(4);

    companion object {
        fun byteToTranStatus(value : Byte) : TransactionStatus{
            return when(value){
                Active.code ->  Active;
                Committed.code -> Committed
                Aborted.code -> Aborted
                Idle.code -> Idle;
                else -> {
                    // Any byte other than 1 to 4 throws the Res-built not-supported exception.
                    throw with(Res) { tranStatusException_1.getNotSupportedException(value) }
                }
            }
        }
    }
}
