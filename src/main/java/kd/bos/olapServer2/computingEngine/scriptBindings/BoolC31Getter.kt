/*
 * Singleton function that maps a Member to its builtinFields.boolC31 value.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer2.metadata.Member

internal object BoolC31Getter : (Member) -> Any? {
    override fun invoke(member: Member): Any? {
        return member.builtinFields.boolC31
    }
}
