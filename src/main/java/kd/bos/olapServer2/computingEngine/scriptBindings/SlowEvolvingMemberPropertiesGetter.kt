/*
 * Resolves SlowEvolvingMember properties: the overridden name returns newValue, even null; every
 * other name is read from the wrapped member through memberPropertiesGetter.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

object SlowEvolvingMemberPropertiesGetter : IObjectCustomPropertiesGetter<SlowEvolvingMember> {

    override fun getPropertyValue(obj: SlowEvolvingMember, propertyName: String): Any? {
        return if (propertyName == obj.propertyName) {
            obj.newValue
        } else {
            memberPropertiesGetter.getPropertyValue(obj.current, propertyName)
        }
    }
}
