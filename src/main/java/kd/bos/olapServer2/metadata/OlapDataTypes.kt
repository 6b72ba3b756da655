/*
 * Converts input values into the form kept for each OLAP data type and rejects values that do not
 * fit. Callers go through convertFrom, which lets null and the two markers pass and hands every
 * other value to the convertFromCore override of the enum constant. The integer-like constants
 * share toLong, which turns the value into a whole number, checks its range, and then narrows it
 * to the stored type. Every rejection goes through throwNotSupportException with the value and the
 * type.
 */
package kd.bos.olapServer2.metadata

import java.math.BigDecimal
import java.math.BigInteger
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.tools.Res
import org.decimal4j.immutable.Decimal6f

/**
 * Returns Nothing, so it can serve as the value of a when branch or an elvis operator and the
 * conversions still type-check.
 */
fun throwNotSupportException(type:OlapDataTypes,value:Any?): Nothing {
    throw Res.getNotSupportedException(Res.olapDataTypesException_1, value, type)
}

/**
 * Data types of measures and of the values in saved rows. The name is the text used in commands and
 * in stored metadata; defaultOlapFormat is the OlapDataFormats type a measure of this data type
 * gets when the command names no format. convertFrom turns an input value into the value kept for
 * the type.
 */
@Suppress("EnumEntryName")
enum class OlapDataTypes(val defaultOlapFormat: String) {
    decimal("decimal") {
        override fun convertFromCore(value: Any): Any {
            // BigDecimal.valueOf(double) uses the double's shortest string form, so 0.1 becomes
            // 0.1 rather than its exact binary expansion. A Float is widened to double first, so
            // 0.1f becomes 0.10000000149011612.
            return when (value) {
                is BigDecimal, is Decimal6f -> value
                is BigInteger -> BigDecimal(value)
                is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((value as Number).toLong())
                is Double, is Float -> BigDecimal.valueOf((value as Number).toDouble())
                is String -> value.toBigDecimalOrNull() ?: throwNotSupportException(this, value)
                else -> throwNotSupportException(this, value)
            }
        }
    },
    `object`("object") {
        override fun convertFromCore(value: Any): Any = value
    },
    string("string.v1") {
        override fun convertFromCore(value: Any): Any {
            // Numbers, booleans and chars are turned into text with toString; for example 12
            // becomes "12" and true becomes "true".
            return when (value) {
                is String -> value
                is Number, is Boolean, is Char -> value.toString()
                else -> throwNotSupportException(this, value)
            }
        }
    },
    byte("byte.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Byte.MIN_VALUE.toLong(), Byte.MAX_VALUE.toLong()).toByte()
    },
    ubyte("uByte.v1") {
        // Unsigned byte values 0..255 are stored as Short, because Byte tops out at 127; for
        // example 200 stays 200.
        override fun convertFromCore(value: Any): Any = toLong(value, 0L, 255L).toShort()
    },
    short("short.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toShort()
    },
    ushort("uShort.v1") {
        // Unsigned short values 0..65535 are stored as Int, because Short tops out at 32767.
        override fun convertFromCore(value: Any): Any = toLong(value, 0L, 65535L).toInt()
    },
    int32("int32.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    },
    uint32("uInt32.v1") {
        // Unsigned 32-bit values are kept as Long, because Int tops out at 2147483647.
        override fun convertFromCore(value: Any): Any = toLong(value, 0L, 4294967295L)
    },
    int64("int64.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Long.MIN_VALUE, Long.MAX_VALUE)
    },
    uint64("uInt64.v1") {
        // The upper bound is Long.MAX_VALUE because toLong yields a Long, so larger unsigned
        // 64-bit values are rejected.
        override fun convertFromCore(value: Any): Any = toLong(value, 0L, Long.MAX_VALUE)
    },
    `enum`("enum.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    },
    date("date.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Int.MIN_VALUE.toLong(), Int.MAX_VALUE.toLong()).toInt()
    },
    time("time.v1") {
        override fun convertFromCore(value: Any): Any = toLong(value, Long.MIN_VALUE, Long.MAX_VALUE)
    },
    boolean("boolean.v1") {
        // Only a Boolean or the exact, case-sensitive strings "true" and "false" are accepted;
        // "TRUE", 1 and 0 all throw.
        override fun convertFromCore(value: Any): Any {
            return when (value) {
                is Boolean -> value
                is String -> value.toBooleanStrictOrNull() ?: throwNotSupportException(this, value)
                else -> throwNotSupportException(this, value)
            }
        }
    };

    /**
     * null and the markers ignoreValue and undefined pass through unchanged.
     */
    fun convertFrom(value: Any?): Any? {
        // The markers are compared by identity, so only those exact objects skip conversion.
        return if (value == null || value === ignoreValue || value === undefined) value else convertFromCore(value)
    }

    /**
     * Receives only non-null values that are not markers, because convertFrom filters those first.
     */
    protected abstract fun convertFromCore(value: Any): Any

    /**
     * Whole numbers only: a fraction, a value outside min..max or a non-number throws.
     */
    protected fun toLong(value: Any, min: Long, max: Long): Long {
        // A BigInteger is accepted only when bitLength is below 64, which is the signed Long
        // range.
        val result = when (value) {
            is Int, is Long, is Short, is Byte -> (value as Number).toLong()
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                // NaN and infinity are rejected first, because BigDecimal(d) would throw
                // NumberFormatException for them, which the catch below does not handle.
                if (!d.isFinite()) throwNotSupportException(this, value)
                try {
                    // BigDecimal(d) is exact, and longValueExact throws on any fraction or
                    // overflow; for example 2.0 gives 2 and 2.5 throws.
                    BigDecimal(d).longValueExact()
                } catch (ex: ArithmeticException) {
                    throwNotSupportException(this, value)
                }
            }
            is BigInteger -> if (value.bitLength() < 64) value.toLong() else throwNotSupportException(this, value)
            is BigDecimal -> try {
                // Trailing zero decimals are allowed, so 3.00 gives 3; 3.5 throws.
                value.longValueExact()
            } catch (ex: ArithmeticException) {
                throwNotSupportException(this, value)
            }
            is Decimal6f -> if (value.isIntegral) value.toLong() else throwNotSupportException(this, value)
            is String -> value.toLongOrNull() ?: throwNotSupportException(this, value)
            else -> throwNotSupportException(this, value)
        }
        // The range is checked after conversion; for byte, 300 converts to 300L and then fails
        // because it is above 127.
        if (result < min || result > max) {
            throwNotSupportException(this, value)
        }
        return result
    }
}
