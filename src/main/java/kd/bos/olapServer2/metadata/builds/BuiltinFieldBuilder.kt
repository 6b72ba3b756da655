/*
 * Exposes one XObject as ten Int properties, ten String properties and 32 Boolean flags, each
 * reading and writing a field registered in the companion object. Every property goes straight to
 * x on each access and caches nothing, so x is the only shared state. The Int and String getters
 * cast the stored value and throw if it is null or of another type. All 32 flags share one Int
 * field, which each flag setter reads, changes by one bit index and writes back. The secondary
 * constructor fills a fresh XObject by copying every field/value pair from a
 * BuiltinFieldCollection.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.metadata.BuiltinFieldCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

/**
 * x holds every value behind these properties, so two builders sharing one XObject see each
 * other's writes; the annotation targets the backing field so Jackson leaves x out when it
 * serializes the builder.
 */
class BuiltinFieldBuilder(
    @field:JsonIgnore
    val x: XObject
) {

    // Bit set backing boolC0..boolC31, one bit per flag
    private var bitIntC0: Int
        get() = x.getValue(BIT_INT_C0_FIELD) as Int
        set(value) {
            // Every boolC setter reads this whole Int, changes one bit index and writes it back
            // here, so the other flags keep their values only because the current mask is read
            // before the write.
            x.setValue(BIT_INT_C0_FIELD, value)
        }

    /**
     * The `as Int` cast throws if x holds null or a non-Int for this field, so the field must be
     * set, by the copying constructor or a setter, before the first read.
     */
    var intC0: Int
        get() = x.getValue(INT_C0_FIELD) as Int
        set(value) {
            x.setValue(INT_C0_FIELD, value)
        }

    var intC1: Int
        get() = x.getValue(INT_C1_FIELD) as Int
        set(value) {
            x.setValue(INT_C1_FIELD, value)
        }

    var intC2: Int
        get() = x.getValue(INT_C2_FIELD) as Int
        set(value) {
            x.setValue(INT_C2_FIELD, value)
        }

    var intC3: Int
        get() = x.getValue(INT_C3_FIELD) as Int
        set(value) {
            x.setValue(INT_C3_FIELD, value)
        }

    var intC4: Int
        get() = x.getValue(INT_C4_FIELD) as Int
        set(value) {
            x.setValue(INT_C4_FIELD, value)
        }

    var intC5: Int
        get() = x.getValue(INT_C5_FIELD) as Int
        set(value) {
            x.setValue(INT_C5_FIELD, value)
        }

    var intC6: Int
        get() = x.getValue(INT_C6_FIELD) as Int
        set(value) {
            x.setValue(INT_C6_FIELD, value)
        }

    var intC7: Int
        get() = x.getValue(INT_C7_FIELD) as Int
        set(value) {
            x.setValue(INT_C7_FIELD, value)
        }

    var intC8: Int
        get() = x.getValue(INT_C8_FIELD) as Int
        set(value) {
            x.setValue(INT_C8_FIELD, value)
        }

    var intC9: Int
        get() = x.getValue(INT_C9_FIELD) as Int
        set(value) {
            x.setValue(INT_C9_FIELD, value)
        }

    /**
     * The cast is to non-null String, matching the not-null registration of STRING_C0_FIELD; a
     * missing value throws on read rather than returning null.
     */
    var stringC0: String
        get() = x.getValue(STRING_C0_FIELD) as String
        set(value) {
            x.setValue(STRING_C0_FIELD, value)
        }

    var stringC1: String
        get() = x.getValue(STRING_C1_FIELD) as String
        set(value) {
            x.setValue(STRING_C1_FIELD, value)
        }

    var stringC2: String
        get() = x.getValue(STRING_C2_FIELD) as String
        set(value) {
            x.setValue(STRING_C2_FIELD, value)
        }

    var stringC3: String
        get() = x.getValue(STRING_C3_FIELD) as String
        set(value) {
            x.setValue(STRING_C3_FIELD, value)
        }

    var stringC4: String
        get() = x.getValue(STRING_C4_FIELD) as String
        set(value) {
            x.setValue(STRING_C4_FIELD, value)
        }

    var stringC5: String
        get() = x.getValue(STRING_C5_FIELD) as String
        set(value) {
            x.setValue(STRING_C5_FIELD, value)
        }

    var stringC6: String
        get() = x.getValue(STRING_C6_FIELD) as String
        set(value) {
            x.setValue(STRING_C6_FIELD, value)
        }

    var stringC7: String
        get() = x.getValue(STRING_C7_FIELD) as String
        set(value) {
            x.setValue(STRING_C7_FIELD, value)
        }

    var stringC8: String
        get() = x.getValue(STRING_C8_FIELD) as String
        set(value) {
            x.setValue(STRING_C8_FIELD, value)
        }

    var stringC9: String
        get() = x.getValue(STRING_C9_FIELD) as String
        set(value) {
            x.setValue(STRING_C9_FIELD, value)
        }

    /**
     * Each flag is tied to one fixed index of bitIntC0: boolCn uses index n, so boolC0 uses 0 and
     * boolC17 uses 17. A setter with true calls setTrue and with false calls setFalse, then stores
     * the result through the bitIntC0 setter.
     */
    var boolC0: Boolean
        get() = bitIntC0.getBit(0)
        set(value) {
            // Setting a flag to its current value still writes the whole mask back to x; nothing
            // checks for a change first.
            bitIntC0 = if (value) bitIntC0.setTrue(0) else bitIntC0.setFalse(0)
        }

    var boolC1: Boolean
        get() = bitIntC0.getBit(1)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(1) else bitIntC0.setFalse(1)
        }

    var boolC2: Boolean
        get() = bitIntC0.getBit(2)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(2) else bitIntC0.setFalse(2)
        }

    var boolC3: Boolean
        get() = bitIntC0.getBit(3)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(3) else bitIntC0.setFalse(3)
        }

    var boolC4: Boolean
        get() = bitIntC0.getBit(4)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(4) else bitIntC0.setFalse(4)
        }

    var boolC5: Boolean
        get() = bitIntC0.getBit(5)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(5) else bitIntC0.setFalse(5)
        }

    var boolC6: Boolean
        get() = bitIntC0.getBit(6)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(6) else bitIntC0.setFalse(6)
        }

    var boolC7: Boolean
        get() = bitIntC0.getBit(7)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(7) else bitIntC0.setFalse(7)
        }

    var boolC8: Boolean
        get() = bitIntC0.getBit(8)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(8) else bitIntC0.setFalse(8)
        }

    var boolC9: Boolean
        get() = bitIntC0.getBit(9)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(9) else bitIntC0.setFalse(9)
        }

    /**
     * If getBit counts from the least significant bit, a stored mask of 1024 (binary 10000000000)
     * makes this flag true and every other flag false.
     */
    var boolC10: Boolean
        get() = bitIntC0.getBit(10)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(10) else bitIntC0.setFalse(10)
        }

    var boolC11: Boolean
        get() = bitIntC0.getBit(11)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(11) else bitIntC0.setFalse(11)
        }

    var boolC12: Boolean
        get() = bitIntC0.getBit(12)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(12) else bitIntC0.setFalse(12)
        }

    var boolC13: Boolean
        get() = bitIntC0.getBit(13)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(13) else bitIntC0.setFalse(13)
        }

    var boolC14: Boolean
        get() = bitIntC0.getBit(14)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(14) else bitIntC0.setFalse(14)
        }

    var boolC15: Boolean
        get() = bitIntC0.getBit(15)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(15) else bitIntC0.setFalse(15)
        }

    var boolC16: Boolean
        get() = bitIntC0.getBit(16)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(16) else bitIntC0.setFalse(16)
        }

    var boolC17: Boolean
        get() = bitIntC0.getBit(17)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(17) else bitIntC0.setFalse(17)
        }

    var boolC18: Boolean
        get() = bitIntC0.getBit(18)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(18) else bitIntC0.setFalse(18)
        }

    var boolC19: Boolean
        get() = bitIntC0.getBit(19)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(19) else bitIntC0.setFalse(19)
        }

    var boolC20: Boolean
        get() = bitIntC0.getBit(20)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(20) else bitIntC0.setFalse(20)
        }

    var boolC21: Boolean
        get() = bitIntC0.getBit(21)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(21) else bitIntC0.setFalse(21)
        }

    var boolC22: Boolean
        get() = bitIntC0.getBit(22)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(22) else bitIntC0.setFalse(22)
        }

    var boolC23: Boolean
        get() = bitIntC0.getBit(23)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(23) else bitIntC0.setFalse(23)
        }

    var boolC24: Boolean
        get() = bitIntC0.getBit(24)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(24) else bitIntC0.setFalse(24)
        }

    var boolC25: Boolean
        get() = bitIntC0.getBit(25)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(25) else bitIntC0.setFalse(25)
        }

    var boolC26: Boolean
        get() = bitIntC0.getBit(26)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(26) else bitIntC0.setFalse(26)
        }

    var boolC27: Boolean
        get() = bitIntC0.getBit(27)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(27) else bitIntC0.setFalse(27)
        }

    var boolC28: Boolean
        get() = bitIntC0.getBit(28)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(28) else bitIntC0.setFalse(28)
        }

    var boolC29: Boolean
        get() = bitIntC0.getBit(29)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(29) else bitIntC0.setFalse(29)
        }

    var boolC30: Boolean
        get() = bitIntC0.getBit(30)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(30) else bitIntC0.setFalse(30)
        }

    /**
     * Index 31 is the last one a 32-bit Int offers, so boolC0..boolC31 use the whole mask and any
     * further flag would need another field. If indices count from the least significant bit,
     * setting this flag makes the stored Int negative.
     */
    var boolC31: Boolean
        get() = bitIntC0.getBit(31)
        set(value) {
            bitIntC0 = if (value) bitIntC0.setTrue(31) else bitIntC0.setFalse(31)
        }

    /**
     * Kotlin keeps these values in static fields of BuiltinFieldBuilder, set when the class is
     * initialized, so each registration runs once, before any instance reads or writes x.
     */
    companion object {

        /**
         * Each register call gets the property name and a number as its arguments: the Int fields
         * use 2051 to 2060, the String fields 2061 to 2070, and the flag mask 2071.
         */
        val INT_C0_FIELD: XField = XSystemFieldContainer.registerIntField("intC0", 2051)

        val INT_C1_FIELD: XField = XSystemFieldContainer.registerIntField("intC1", 2052)

        val INT_C2_FIELD: XField = XSystemFieldContainer.registerIntField("intC2", 2053)

        val INT_C3_FIELD: XField = XSystemFieldContainer.registerIntField("intC3", 2054)

        val INT_C4_FIELD: XField = XSystemFieldContainer.registerIntField("intC4", 2055)

        val INT_C5_FIELD: XField = XSystemFieldContainer.registerIntField("intC5", 2056)

        val INT_C6_FIELD: XField = XSystemFieldContainer.registerIntField("intC6", 2057)

        val INT_C7_FIELD: XField = XSystemFieldContainer.registerIntField("intC7", 2058)

        val INT_C8_FIELD: XField = XSystemFieldContainer.registerIntField("intC8", 2059)

        val INT_C9_FIELD: XField = XSystemFieldContainer.registerIntField("intC9", 2060)

        /**
         * Registered through registerNotNullStringField instead of registerIntField, matching the
         * non-null String type of stringC0..stringC9.
         */
        val STRING_C0_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC0", 2061)

        val STRING_C1_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC1", 2062)

        val STRING_C2_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC2", 2063)

        val STRING_C3_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC3", 2064)

        val STRING_C4_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC4", 2065)

        val STRING_C5_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC5", 2066)

        val STRING_C6_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC6", 2067)

        val STRING_C7_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC7", 2068)

        val STRING_C8_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC8", 2069)

        val STRING_C9_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("stringC9", 2070)

        /**
         * A single ordinary Int field holds all 32 flags, so the boolC properties have no fields
         * of their own.
         */
        val BIT_INT_C0_FIELD: XField = XSystemFieldContainer.registerIntField("bitIntC0", 2071)

        /**
         * Registered as an XObject-valued field with its own number, set apart from the 2051 to
         * 2071 run above; no property in this class reads or writes it.
         */
        val BUILTIN_FIELDS_FIELD: XField = XSystemFieldContainer.registerXObjectField("builtinFields", 2099)

    }

    /**
     * The primary constructor runs first with a new empty XObject, so x exists before the copy
     * below writes into it.
     */
    constructor(source: BuiltinFieldCollection) : this(XObject()) {
        // The copy runs inside the block passed to XObject.loading along with the source's xId; a
        // field missing from source.values is not set here, so its getter will throw on the cast.
        XObject.loading(x, source.xId) {
            for ((field, value) in source.values) {
                // Values are stored as they come, with no cast or check, so a value of the wrong
                // type for its field surfaces only later, when the matching getter casts it.
                x.setValue(field, value)
            }
        }
    }

}
