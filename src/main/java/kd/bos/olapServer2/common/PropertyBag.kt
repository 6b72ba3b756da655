/*
 * Mutable property bag over a string-to-string map it shares with the immutable base class. set
 * writes straight through when the exact key exists; otherwise it validates the name and removes
 * any entry that search returns before storing the new one. remove tries the exact key first, then
 * whatever search returns.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

open class PropertyBag(realMap: MutableMap<String, String> = HashMap()) : ImmutablePropertyBag(realMap) {

    /**
     * The same map object is handed to the base class, so writes here are visible to the base
     * class's reads.
     */
    private val realMap: MutableMap<String, String> = realMap

    open operator fun set(propertyName: String, value: String) {
        // optimized: set an existing key
        if (realMap.containsKey(propertyName)) {
            realMap[propertyName] = value
            return
        }

        // New names must pass isPropertyName, otherwise an illegal-argument exception is thrown
        // and nothing is stored.
        VerifyPropertyName(propertyName)

        val e = search(propertyName)
        if (e != null)
            // Drops the entry found by search so the value is stored only under the spelling just
            // given.
            realMap.remove(e.key)
        realMap[propertyName] = value
    }

    protected open fun VerifyPropertyName(propertyName: String): String =
            if (isPropertyName(propertyName))
                propertyName
            else
                throw Res.getIllegalArgumentException(Res.propertyBagException_1, propertyName)

    fun setOrRemove(propertyName: String, value: String?) {
        if (value == null) remove(propertyName) else set(propertyName, value)
    }

    fun remove(propertyName: String): Boolean {
        val e = realMap.remove(propertyName)
        if (e != null)
            return true

        val e2 = search(propertyName)
        if (e2 != null) {
            realMap.remove(e2.key)
            return true
        }

        return false
    }

    companion object {
        /**
         * Non-empty and only ASCII letters, digits or underscore, e.g. "sum_2" passes, while "a-b"
         * and "" fail.
         */
        fun isPropertyName(propertyName: String): Boolean =
            if (propertyName.isNotEmpty())
                propertyName.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '_'}
            else false
    }
}
