/*
 * Describes one field of an object type: its id, value type, nullability and default. The
 * constructors enforce that system fields (id below 10000) carry object id -1 and that custom
 * fields carry an object id below -2. convertFrom coerces loosely typed input such as strings and
 * longs into the field's type. checkValue only verifies that an already typed value matches, and
 * throws on a mismatch.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.util.UUID
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.NamedMetadata
import kd.bos.olapServer2.tools.Res

class XField : NamedMetadata {
    /**
     * Because this passes -1 as the object id, it only gets past the check below for system field
     * ids.
     */
    constructor(name: String, id:Int, type:XFieldType,allowNull: Boolean, defaultValue: Any?):this(-1, name, id, type, allowNull, defaultValue)
    constructor(xId: Int, name: String, id:Int, type: XFieldType, allowNull : Boolean,defaultValue: Any?):super(xId, name) {
        this.id = id
        this.type = type
        this.allowNull = allowNull
        this.defaultValue = defaultValue
        // A nullable field may not have a default value.
        require(!allowNull || defaultValue == null)
        // Since && binds tighter than ||, this accepts either id below 10000 with xId -1, or id
        // 10000 and above with xId at most -3: id 10005 with xId -3 passes, id 10005 with xId -1
        // fails.
        require(id < MAX_SYSTEM_FIELD_ID && xId == -1 || id >= MAX_SYSTEM_FIELD_ID && xId < -2)
    }
    val id:Int
    val isSystem: Boolean get() = id < MAX_SYSTEM_FIELD_ID
    val type: XFieldType
    val allowNull: Boolean
    val defaultValue:Any?
    fun convertFrom(value: Any): Any {
        // XObject and List fields have no conversion and end in the throw.
        return when (type) {
            XFieldType.Int32 -> toInt(value)
            XFieldType.Boolean -> toBoolean(value)
            XFieldType.String -> toStringX(value)
            XFieldType.UUID -> toUUID(value)
            XFieldType.ByteArray -> toByteArray(value)
            else -> throw NotSupportedException()
        }
    }
    fun checkValue(xObj: XObject, value: Any?) {
        if(value == null) {
            if(!allowNull)
                throw NotSupportedException("$name can't set null.")
        }else {
            when (type) {
                XFieldType.Int32 -> if (value !is Int) throw NotSupportedException("$name need set int.")
                XFieldType.Boolean -> if (value !is Boolean) throw NotSupportedException("$name need set bool.")
                XFieldType.String -> if (value !is String) throw NotSupportedException("$name need set string.")
                XFieldType.UUID -> if (value !is UUID) throw NotSupportedException("$name need set UUID.")
                XFieldType.ByteArray -> if (value !is ByteArray) throw NotSupportedException("$name need set ByteArray.")
                XFieldType.XObject -> if (value !is XObject) throw NotSupportedException("$name need set XObject.")
                // Any non-null value for a List field is rejected; null was already handled above
                // and passes when the field allows it.
                XFieldType.List -> throw NotSupportedException("$name is readonly.")
                else -> throw NotSupportedException()
            }
        }
    }
    override fun toString(): String {
        return "$name[$type]:$id"
    }
    companion object {
        const val MAX_SYSTEM_FIELD_ID: Int = 10000
        private fun toBoolean(value:Any) : Boolean {
            // Only the Int 1 and the String "1" give true, so 2, 0 or "true" all convert to false.
            return when (value) {
                is Int -> (value == 1)
                is Boolean -> value
                is String -> (value == "1")
                else -> throw NotSupportedException()
            }
        }
        private fun toStringX(value:Any):String {
            if (value is String) {
                return value
            }else {
                throw NotSupportedException()
            }
        }
        private fun toUUID(value:Any):UUID {
            // A malformed string makes UUID.fromString throw IllegalArgumentException.
            return when(value) {
                is UUID -> value
                is String -> UUID.fromString(value)
                else -> throw NotSupportedException()
            }
        }
        fun toInt(value:Any):Int {
            // Longs are narrowed by keeping the low 32 bits, so 4294967297L becomes 1; strings
            // that aren't decimal integers throw NumberFormatException.
            return when(value) {
                is Int -> value
                is Long -> value.toInt()
                is String -> value.toInt()
                else-> throw Res.getRuntimeException(Res.xObjectException_1, value)
            }
        }
        private fun toByteArray(value:Any):ByteArray {
            return value as? ByteArray ?:throw NotSupportedException()
        }
    }
}
