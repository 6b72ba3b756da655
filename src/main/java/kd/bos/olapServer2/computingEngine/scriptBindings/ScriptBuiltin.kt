/*
 * Numeric and property helpers for scripts, working over BigDecimal, Decimal6f, Int, Long, Float,
 * Double and BigInteger. decimal relies on tryToDecimal, and the four-argument div reuses round.
 * abs and round pass unsupported values through unchanged. property dispatches on the object's
 * runtime type to a per-type property getter.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

import kotlin.math.absoluteValue

object ScriptBuiltin {

    const val builtin: String = "__builtin__"

    /**
     * 可以安全的转换为 BigDecimal 类型, 当前支持的数据类型有:
     * 1. Decimal6f
     * 1. BigDecimal
     * 1. BigInteger
     * 1. Int, Long, Float, Double
     * 1. String (空白字符串 => 返回 BigDecimal.ZERO)
     * 1. null 或 undefined => 返回 BigDecimal.ZERO
     * 不支持的数据类型会抛出 RuntimeException
     * @param value 待转换的数据
     * @return BigDecimal 类型
     */
    fun decimal(value: Any?): Any {
        // tryToDecimal turns null into zero, so this throw is reached only for a non-null
        // unsupported value and the !! cannot fail; a non-numeric String throws
        // NumberFormatException earlier instead.
        return tryToDecimal(value) ?: throw Res.getRuntimeException(Res.scriptBuiltinException_1, value!!.javaClass, value)
    }

    /**
     * 可以安全的尝试转换为 BigDecimal 类型, 当前支持的数据类型有:
     * 1. Decimal6f
     * 1. BigDecimal
     * 1. BigInteger
     * 1. Int, Long, Float, Double
     * 不支持的数据类型会返回默认值 [valueOrDefault]
     * @param value 待转换的数据
     * @param valueOrDefault 默认值
     * @return BigDecimal 类型或默认值
     */
    fun tryToDecimalOrDefault(value: Any?, valueOrDefault: Any?): Any? = when (value) {
        is BigDecimal -> value
        is Decimal6f -> value.toBigDecimal()
        is Int -> BigDecimal.valueOf(value.toLong())
        is Long -> BigDecimal.valueOf(value)
        is Float -> BigDecimal(value.toString())
        is Double -> BigDecimal(value.toString())
        is BigInteger -> BigDecimal(value)
        else -> valueOrDefault
    }

    /**
     * Float and Double go through toString, so 0.1f becomes 0.1 rather than its long binary
     * expansion; null signals an unsupported type.
     */
    fun tryToDecimal(value: Any?): BigDecimal? = when (value) {
        // Unlike tryToDecimalOrDefault, which returns the default for null, null and undefined
        // count as zero here.
        null, undefined -> BigDecimal.ZERO
        is BigDecimal -> value
        is Decimal6f -> value.toBigDecimal()
        is Int -> BigDecimal.valueOf(value.toLong())
        is Long -> BigDecimal.valueOf(value)
        is Float -> BigDecimal(value.toString())
        is Double -> BigDecimal(value.toString())
        is String -> value.toBigDecimal()
        is BigInteger -> BigDecimal(value)
        else -> null
    }

    /**
     * Each numeric input keeps its own type, so an Int stays an Int; nulls, strings and other
     * values come back unchanged.
     */
    fun abs(value: Any?): Any? = when (value) {
        is BigDecimal -> value.abs()
        is Decimal6f -> value.abs()
        is Int -> value.absoluteValue
        is Long -> value.absoluteValue
        is Float -> value.absoluteValue
        is Double -> value.absoluteValue
        is BigInteger -> value.abs()
        else -> value
    }

    fun isEmpty(value: Any?): Boolean = when (value) {
        // These literals are matched by equals, so each matches only its own boxed type;
        // BigDecimal below uses compareTo, so 0.00 counts as empty despite its scale.
        null,
        0, 0L,
        undefined,
        0f, 0.0,
        -> true

        is Decimal6f -> value.isZero
        is String -> value.isEmpty()
        is BigDecimal -> BigDecimal.ZERO.compareTo(value) == 0
        is BigInteger -> BigInteger.ZERO.compareTo(value) == 0
        else -> false
    }

    /**
     * Only null qualifies; undefined and zero give false here, unlike isEmpty.
     */
    fun isNull(value: Any?): Boolean = value == null

    /**
     * Integer types are widened to BigDecimal, so round(7, 2) gives 7.00, and round(2.345, 2)
     * gives 2.35 via the string form; a negative digits gives round(125, -1) = 1.3E+2.
     */
    fun round(value: Any?, digits: Int): Any? = when (value) {
        is BigDecimal -> value.setScale(digits, RoundingMode.HALF_UP)
        is Decimal6f -> value.round(digits, RoundingMode.HALF_UP)
        is Int -> BigDecimal.valueOf(value.toLong()).setScale(digits, RoundingMode.HALF_UP)
        is Long -> BigDecimal.valueOf(value).setScale(digits, RoundingMode.HALF_UP)
        is Float -> BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP)
        is Double -> BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP)
        is BigInteger -> BigDecimal(value).setScale(digits, RoundingMode.HALF_UP)
        else -> value
    }

    /**
     * When DragonEngine.isNullOrDefaultValue holds for the divisor, DragonEngine.div is never
     * called and the fallback is returned.
     */
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?): Any? =
        if (DragonEngine.isNullOrDefaultValue(right)) valueOnRightIsZero else DragonEngine.div(left, right)

    /**
     * A quotient of a type round does not handle is returned unrounded.
     */
    fun div(left: Any?, right: Any?, valueOnRightIsZero: Any?, digits: Int): Any? =
        if (DragonEngine.isNullOrDefaultValue(right)) valueOnRightIsZero else round(DragonEngine.div(left, right), digits)

    /**
     * As a member extension, this takes precedence over the standard String.toBigDecimal inside
     * this object; blank text gives zero.
     */
    private fun String.toBigDecimal(): BigDecimal =
        if (isBlank()) BigDecimal.ZERO else BigDecimal(this)


    /**
     * Member is tested first; a type with no branch throws NotSupportedException naming its simple
     * class name.
     */
    fun property(obj: Any, propertyName: String): Any? {
        return when (obj) {
            is Member -> memberPropertiesGetter.getPropertyValue(obj, propertyName)
            is SlowEvolvingMember -> SlowEvolvingMemberPropertiesGetter.getPropertyValue(obj, propertyName)
            is SlowEvolvingMoreChangeMember -> SlowEvolvingMoreChangeMemberPropertiesGetter.getPropertyValue(
                obj,
                propertyName
            )

            else -> throw NotSupportedException("not support ${obj::class.java.simpleName}")
        }
    }
}
