package kd.bos.olapServer2.metadata.xObjectStorages

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Property delegates that read and write one field of x, for builder views:
 * `var startDate by x.property().int(START_DATE_FIELD)`.
 */
class XObjectProperties(private val x: XObject) {

    fun int(field: XField): ReadWriteProperty<Any, Int> = FieldProperty(x, field)

    fun string(field: XField): ReadWriteProperty<Any, String> = FieldProperty(x, field)

    private class FieldProperty<T : Any>(private val x: XObject, private val field: XField) : ReadWriteProperty<Any, T> {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: Any, property: KProperty<*>): T = x.getValue(field) as T

        override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
            x.setValue(field, value)
        }
    }
}
