/*
 * Supplier that returns the requireDS flag fixed at construction on every call.
 */
package kd.bos.olapServer2.metadata

class DropMemberRequireDsProvider(private val requireDS: Boolean) : () -> Boolean {
    override fun invoke(): Boolean {
        return requireDS
    }
}
