/*
 * The three states a transaction can be in.
 */
package kd.bos.olapServer2.transactions

enum class TransactionState {
    Active,
    Committed,
    Aborted
}
