/*
 * Callback that takes no arguments and does nothing when invoked.
 */
package kd.bos.olapServer2.metadata

internal object DropMemberNoOp : () -> Unit {
    override fun invoke() {
    }
}
