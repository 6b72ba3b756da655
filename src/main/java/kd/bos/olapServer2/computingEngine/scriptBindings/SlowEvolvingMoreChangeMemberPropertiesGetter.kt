/*
 * Resolves a named property of a SlowEvolvingMoreChangeMember from the first matching key in its
 * changedValues, and otherwise asks memberPropertiesGetter for that property of the current
 * member.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer2.computingEngine.KeyValueEntry

internal object SlowEvolvingMoreChangeMemberPropertiesGetter : IObjectCustomPropertiesGetter<SlowEvolvingMoreChangeMember>{
    override fun getPropertyValue(obj: SlowEvolvingMoreChangeMember, propertyName: String): Any? {
        for (entry in obj.changedValues) {
            if (entry.key == propertyName){
                return entry.value
            }
        }
        return memberPropertiesGetter.getPropertyValue(obj.current, propertyName)
    }
}
