/*
 * Looks up properties by name through the public map of per-property functions, which callers
 * fill; getPropertyValue invokes the match, or throws NotSupportedException naming the object and
 * the property.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.util.HashMap

import kd.bos.olapServer2.tools.Res

class SimpleObjectCustomPropertiesGetter<T>(objectName: String) : IObjectCustomPropertiesGetter<T> {

    private val objectName = objectName
    val map = HashMap<String, (T) -> Any?>()

    override fun getPropertyValue(obj: T, propertyName: String): Any? {
        val p = map[propertyName]
        if (p != null) {
            return p.invoke(obj)
        }
        throw Res.getNotSupportedException(Res.simpleObjectCustomPropertiesGetterException_1, objectName, propertyName)
    }
}
