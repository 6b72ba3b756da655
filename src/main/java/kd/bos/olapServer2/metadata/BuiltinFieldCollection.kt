/*
 * Wraps a map of built-in field values and exposes it as fixed typed slots: ten integers, ten
 * strings and thirty-two booleans. Every getter resolves its field through the same lookup, which
 * falls back to the field's default when the map lacks an entry, and then casts the result. The
 * booleans do not have their own map entries: they are all packed into one integer field and read
 * back by bit index. Nothing is cached, so each property access repeats the map lookup.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.metadata.builds.BuiltinFieldBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.XField

/**
 * The values map is keyed by the field constants on BuiltinFieldBuilder, and only the entries that
 * differ from a field's default need to be present.
 */
class BuiltinFieldCollection(xId: Int, val values: Map<XField, Any>) : AbstractMetadata(xId) {
    companion object {
        /**
         * With an xId of -1 and no entries, every getter of this instance returns its field's
         * default value.
         */
        val empty = BuiltinFieldCollection(-1, emptyMap())

        /**
         * Returns the stored value if there is one, otherwise the field's default value, which may
         * itself be null.
         */
        private fun getValue(map: Map<XField, Any>, field: XField): Any? {
            val v = map.get(field)
            // The map's values are non-null, so a null here can only mean the field is absent from
            // the map.
            if (v == null) {
                return field.defaultValue
            }

            return v
        }

        /**
         * A precondition is that the field has either a stored value or a default that is an Int;
         * otherwise the cast throws.
         */
        private fun getIntValue(map: Map<XField, Any>, field: XField): Int {
            return getValue(map, field) as Int
        }

        /**
         * This has the same precondition as getIntValue, but the stored value or default must be a
         * String.
         */
        private fun getStringValue(map: Map<XField, Any>, field: XField): String {
            return getValue(map, field) as String
        }
    }

    /**
     * 各布尔字段按位存储在此整数中。
     */
    private val bitInt0: Int
        get() = getIntValue(values, BuiltinFieldBuilder.BIT_INT_C0_FIELD)

    /**
     * Each intCn property reads its own INT_Cn_FIELD, for n from 0 to 9.
     */
    val intC0: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C0_FIELD)

    val intC1: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C1_FIELD)

    val intC2: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C2_FIELD)

    val intC3: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C3_FIELD)

    val intC4: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C4_FIELD)

    val intC5: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C5_FIELD)

    val intC6: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C6_FIELD)

    val intC7: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C7_FIELD)

    val intC8: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C8_FIELD)

    val intC9: Int
        get() = getIntValue(values, BuiltinFieldBuilder.INT_C9_FIELD)

    /**
     * Each stringCn property reads its own STRING_Cn_FIELD, for n from 0 to 9.
     */
    val stringC0: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C0_FIELD)

    val stringC1: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C1_FIELD)

    val stringC2: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C2_FIELD)

    val stringC3: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C3_FIELD)

    val stringC4: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C4_FIELD)

    val stringC5: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C5_FIELD)

    val stringC6: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C6_FIELD)

    val stringC7: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C7_FIELD)

    val stringC8: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C8_FIELD)

    val stringC9: String
        get() = getStringValue(values, BuiltinFieldBuilder.STRING_C9_FIELD)

    /**
     * Each boolCn property passes index n to getBit on the packed integer. For example, boolC5
     * reads index 5 of the same value that boolC0 reads.
     */
    val boolC0: Boolean
        get() = bitInt0.getBit(0)

    val boolC1: Boolean
        get() = bitInt0.getBit(1)

    val boolC2: Boolean
        get() = bitInt0.getBit(2)

    val boolC3: Boolean
        get() = bitInt0.getBit(3)

    val boolC4: Boolean
        get() = bitInt0.getBit(4)

    val boolC5: Boolean
        get() = bitInt0.getBit(5)

    val boolC6: Boolean
        get() = bitInt0.getBit(6)

    val boolC7: Boolean
        get() = bitInt0.getBit(7)

    val boolC8: Boolean
        get() = bitInt0.getBit(8)

    val boolC9: Boolean
        get() = bitInt0.getBit(9)

    val boolC10: Boolean
        get() = bitInt0.getBit(10)

    val boolC11: Boolean
        get() = bitInt0.getBit(11)

    val boolC12: Boolean
        get() = bitInt0.getBit(12)

    val boolC13: Boolean
        get() = bitInt0.getBit(13)

    val boolC14: Boolean
        get() = bitInt0.getBit(14)

    val boolC15: Boolean
        get() = bitInt0.getBit(15)

    val boolC16: Boolean
        get() = bitInt0.getBit(16)

    val boolC17: Boolean
        get() = bitInt0.getBit(17)

    val boolC18: Boolean
        get() = bitInt0.getBit(18)

    val boolC19: Boolean
        get() = bitInt0.getBit(19)

    val boolC20: Boolean
        get() = bitInt0.getBit(20)

    val boolC21: Boolean
        get() = bitInt0.getBit(21)

    val boolC22: Boolean
        get() = bitInt0.getBit(22)

    val boolC23: Boolean
        get() = bitInt0.getBit(23)

    val boolC24: Boolean
        get() = bitInt0.getBit(24)

    val boolC25: Boolean
        get() = bitInt0.getBit(25)

    val boolC26: Boolean
        get() = bitInt0.getBit(26)

    val boolC27: Boolean
        get() = bitInt0.getBit(27)

    val boolC28: Boolean
        get() = bitInt0.getBit(28)

    val boolC29: Boolean
        get() = bitInt0.getBit(29)

    val boolC30: Boolean
        get() = bitInt0.getBit(30)

    /**
     * Index 31 is the last flag, so the 32 booleans together cover every bit position of the
     * single Int.
     */
    val boolC31: Boolean
        get() = bitInt0.getBit(31)
}
