/*
 * Wraps an ordered array of member strings as a composite key for hashing and equality. Two keys
 * are equal only when they have the same length and equal strings at every position, so order
 * matters.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

class MembersKey(private val keys: Array<String>) {
    @Suppress("UNUSED")
    fun getKey(index: Int): String {

        // Negative and too-large indexes raise different exception types, both built through Res
        // with the index as an argument.
        if (index < 0) {
            throw Res.getRuntimeException(
                Res.membersKeyException_1,
                index
            )
        }
        if (index >= keys.size) {
            throw Res.getIndexOutOfBoundsException(
                Res.membersKeyException_2,
                keys.size,
                index
            )
        }

        return keys[index]

    }

    @Suppress("UNUSED")
    val count: Int
        get() = keys.size

    override fun hashCode(): Int {
        var hashCode = 1

        if (keys.isEmpty()) {
            return 0
        }

        for (obj in keys) {
            // Each step sets hash to 32 * hash + the string's hash; for ["a"] that is 1 + 31 + 97
            // = 129, while an empty array returns 0 above.
            hashCode += hashCode * 31 + obj.hashCode()
        }

        return hashCode
    }

    override fun equals(other: Any?): Boolean {

        if (other is MembersKey) {
            val oKeys = other.keys
            if (oKeys.size != keys.size) return false

            for (i in keys.indices) {
                    if (keys[i] != oKeys[i]) {
                        return false
                    }
            }
            return true
        } else {
            return false
        }
    }

    override fun toString(): String {
        return this.keys.joinToString(", ")
    }
}
