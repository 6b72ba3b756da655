package kd.bos.olapServer.grammar.exception

import java.util.Locale

/**
 * An operator met a value of a type that it cannot work on.
 */
class DragonTypeException(val operator: String, val value: Any?) : AbstractDragonException() {
    override fun getMessage(locale: Locale): String {
        val type = value?.javaClass?.simpleName ?: "null"
        return if (locale.language == Locale.CHINESE.language) {
            "运算符${operator}不支持${type}类型的值：$value"
        } else {
            "Operator '$operator' does not accept the $type value $value"
        }
    }
}
