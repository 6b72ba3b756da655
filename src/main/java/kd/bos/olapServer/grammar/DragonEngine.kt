package kd.bos.olapServer.grammar

import java.math.BigDecimal
import java.math.BigInteger
import java.math.MathContext
import java.util.Locale

import kd.bos.olapServer.grammar.exception.AbstractDragonException
import kd.bos.olapServer.grammar.exception.DragonTypeException
import kd.bos.olapServer.grammar.expr.ConstExpr
import kd.bos.olapServer.grammar.expr.FunctionExpr
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.OpExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer2.common.undefined

import org.decimal4j.immutable.Decimal6f

/**
 * Parses expressions into trees of [IExpr] with the functions registered on this engine. An engine
 * is used by one thread at a time; the trees it gives may run on any number of threads.
 *
 * Syntax: numbers (1, 2.5, 1e3), strings ('a' or "a"), true, false, null, bare names (variants),
 * references between backticks (`Account.1001`), references into another cube (Cube!`Account.1001`),
 * function calls (name(arg, ...)), the unary operators - + !, the binary operators * / % + -
 * < <= > >= == != && || (in falling precedence) and the conditional c ? a : b.
 */
class DragonEngine {
    private val functions = HashMap<String, DragonFunction>()

    fun register(function: DragonFunction) {
        functions[function.name] = function
    }

    fun parse(expression: String): IExpr = DragonParser(expression, functions).parse()

    companion object {
        const val DATA_TYPE_OBJECT = 0
        const val DATA_TYPE_BOOLEAN = 6

        /**
         * The language of the engine's messages.
         */
        @Volatile
        var currentLocale: Locale = Locale.getDefault()

        private val longMinValue = BigDecimal.valueOf(Long.MIN_VALUE)
        private val longMaxValue = BigDecimal.valueOf(Long.MAX_VALUE)

        fun getDragonEngineExceptionMsg(ex: AbstractDragonException): String = ex.getMessage(currentLocale)

        val IExpr.isConstant: Boolean
            get() = this is ConstExpr

        @JvmName("isConstantExpr")
        fun isConstant(expr: IExpr): Boolean = expr.isConstant

        val IExpr.isStringExpr: Boolean
            get() = this is ConstExpr && value is String

        @JvmName("isStringExprOf")
        fun isStringExpr(expr: IExpr): Boolean = expr.isStringExpr

        val IExpr.isRefExpr: Boolean
            get() = this is RefExpr

        @JvmName("isRefExprOf")
        fun isRefExpr(expr: IExpr): Boolean = expr.isRefExpr

        /**
         * True for the constant null.
         */
        val IExpr.isNull: Boolean
            get() = this is ConstExpr && value == null

        fun IExpr.isNegative(): Boolean = this is OpExpr && operator == OpExpr.Operator.NEGATIVE

        fun IExpr.isOpPlus(): Boolean = this is OpExpr && operator == OpExpr.Operator.PLUS

        fun IExpr.isOpMinus(): Boolean = this is OpExpr && operator == OpExpr.Operator.MINUS

        fun isOpEqual(expr: IExpr): Boolean = expr is OpExpr && expr.operator == OpExpr.Operator.EQUAL

        /**
         * True when the expression always gives a Boolean: a comparison, a logical operator, a
         * Boolean constant or a function whose returnDataType is DATA_TYPE_BOOLEAN.
         */
        fun isBooleanReturnData(expr: IExpr): Boolean = when (expr) {
            is ConstExpr -> expr.value is Boolean
            is OpExpr -> expr.operator.isBoolean || (expr.operator == OpExpr.Operator.CONDITION
                    && isBooleanReturnData(expr.subExprs[1]) && isBooleanReturnData(expr.subExprs[2]))
            is FunctionExpr -> expr.function.returnDataType == DATA_TYPE_BOOLEAN
            else -> false
        }

        /**
         * Null, false and a zero of any number type.
         */
        fun isNullOrDefaultValue(value: Any?): Boolean = when (value) {
            null -> true
            is Boolean -> !value
            is Decimal6f -> value.isZero
            is BigDecimal -> value.signum() == 0
            is BigInteger -> value.signum() == 0
            is Number -> value.toDouble() == 0.0
            else -> false
        }

        /**
         * Whether the value fits the stored number range (that of Long).
         */
        fun isInScope(value: BigDecimal): Boolean = value >= longMinValue && value <= longMaxValue

        fun isInScope(value: BigInteger): Boolean = value.bitLength() < Long.SIZE_BITS

        /**
         * Numbers of any type are equal when their values are; other values by equals. Null equals
         * only null.
         */
        fun valueEquals(left: Any?, right: Any?): Boolean {
            if (left == right) return true
            return left is Number && right is Number && compareNumber(left, right, "==") == 0
        }

        fun less(left: Any?, right: Any?): Boolean = compare(left, right, "<") < 0

        fun larger(left: Any?, right: Any?): Boolean = compare(left, right, ">") > 0

        /**
         * Null (and undefined) sorts before every value; numbers compare by value, strings and
         * Booleans by their natural order. Other mixed types are an error.
         */
        internal fun compare(left: Any?, right: Any?, symbol: String): Int {
            val l = normalize(left)
            val r = normalize(right)
            return when {
                l == null -> if (r == null) 0 else -1
                r == null -> 1
                l is Number && r is Number -> compareNumber(l, r, symbol)
                l is String && r is String -> l.compareTo(r)
                l is Boolean && r is Boolean -> l.compareTo(r)
                l is Comparable<*> && l.javaClass == r.javaClass -> @Suppress("UNCHECKED_CAST") (l as Comparable<Any>).compareTo(r)
                else -> throw DragonTypeException(symbol, r)
            }
        }

        private fun compareNumber(left: Number, right: Number, symbol: String): Int = when {
            isIntegral(left) && isIntegral(right) -> left.toLong().compareTo(right.toLong())
            isFinite(left) && isFinite(right) -> toDecimal(left, symbol).compareTo(toDecimal(right, symbol))
            else -> left.toDouble().compareTo(right.toDouble())
        }

        fun toDecimal(value: Any?): BigDecimal = toDecimal(value, "decimal")

        private fun toDecimal(value: Any?, symbol: String): BigDecimal = when (value) {
            null -> BigDecimal.ZERO
            is BigDecimal -> value
            is Decimal6f -> value.toBigDecimal()
            is Int, is Long, is Short, is Byte -> BigDecimal.valueOf((value as Number).toLong())
            is BigInteger -> BigDecimal(value)
            is Double, is Float -> BigDecimal(value.toString())
            is String -> value.trim().toBigDecimalOrNull() ?: throw DragonTypeException(symbol, value)
            else -> throw DragonTypeException(symbol, value)
        }

        /**
         * A missing operand (null or undefined) adds nothing; a String operand joins the texts.
         * Integers stay integers while they do not overflow, two Decimal6f stay Decimal6f, all
         * else gives BigDecimal.
         */
        fun add(left: Any?, right: Any?): Any? {
            val l = normalize(left) ?: return normalize(right)
            val r = normalize(right) ?: return l
            if (l is String || r is String) return l.toString() + r.toString()
            if (l is Decimal6f && r is Decimal6f) {
                try {
                    return Decimal6f.valueOfUnscaled(Math.addExact(l.unscaledValue(), r.unscaledValue()))
                } catch (e: ArithmeticException) {
                    // Past the Decimal6f range: the BigDecimal sum below.
                }
            }
            return arithmetic(l, r, "+", { x, y -> Math.addExact(x, y) }, { x, y -> x.add(y) })
        }

        fun sub(left: Any?, right: Any?): Any? {
            val r = normalize(right) ?: return normalize(left)
            val l = normalize(left) ?: return negate(r)
            if (l is Decimal6f && r is Decimal6f) {
                try {
                    return Decimal6f.valueOfUnscaled(Math.subtractExact(l.unscaledValue(), r.unscaledValue()))
                } catch (e: ArithmeticException) {
                    // Past the Decimal6f range: the BigDecimal difference below.
                }
            }
            return arithmetic(l, r, "-", { x, y -> Math.subtractExact(x, y) }, { x, y -> x.subtract(y) })
        }

        /**
         * A missing operand gives null.
         */
        internal fun multiply(left: Any?, right: Any?): Any? {
            val l = normalize(left) ?: return null
            val r = normalize(right) ?: return null
            return arithmetic(l, r, "*", { x, y -> Math.multiplyExact(x, y) }, { x, y -> x.multiply(y) })
        }

        /**
         * A missing operand gives null; a zero divisor throws ArithmeticException. The quotient is a
         * BigDecimal of 34 significant digits without trailing zeros.
         */
        fun div(left: Any?, right: Any?): Any? {
            val l = normalize(left) ?: return null
            val r = normalize(right) ?: return null
            val quotient = toDecimal(l, "/").divide(toDecimal(r, "/"), MathContext.DECIMAL128).stripTrailingZeros()
            return if (quotient.scale() < 0) quotient.setScale(0) else quotient
        }

        internal fun mod(left: Any?, right: Any?): Any? {
            val l = normalize(left) ?: return null
            val r = normalize(right) ?: return null
            return arithmetic(l, r, "%", { x, y -> x % y }, { x, y -> x.remainder(y) })
        }

        fun negate(value: Any?): Any? = when (val v = normalize(value)) {
            null -> null
            is Int -> if (v == Int.MIN_VALUE) -v.toLong() else -v
            is Long -> if (v == Long.MIN_VALUE) BigDecimal.valueOf(v).negate() else -v
            is Short -> -v
            is Byte -> -v
            is Decimal6f -> if (v.unscaledValue() == Long.MIN_VALUE) v.toBigDecimal().negate() else v.negate()
            is BigDecimal -> v.negate()
            is BigInteger -> v.negate()
            is Double -> -v
            is Float -> -v
            else -> toDecimal(v, "-").negate()
        }

        /**
         * A number as it is; a numeric String as a BigDecimal.
         */
        fun plus(value: Any?): Any? = when (val v = normalize(value)) {
            null -> null
            is Number -> v
            else -> toDecimal(v, "+")
        }

        private inline fun arithmetic(left: Any, right: Any, symbol: String, longOp: (Long, Long) -> Long, decimalOp: (BigDecimal, BigDecimal) -> BigDecimal): Any {
            if (isIntegral(left) && isIntegral(right)) {
                try {
                    val result = longOp((left as Number).toLong(), (right as Number).toLong())
                    return if (left is Int && right is Int && result >= Int.MIN_VALUE && result <= Int.MAX_VALUE) result.toInt() else result
                } catch (e: ArithmeticException) {
                    // An overflow (or a zero divisor) goes to BigDecimal, which gives the exact
                    // result (or the error).
                }
            }
            return decimalOp(toDecimal(left, symbol), toDecimal(right, symbol))
        }

        private fun isIntegral(value: Any): Boolean = value is Int || value is Long || value is Short || value is Byte

        private fun isFinite(value: Number): Boolean = when (value) {
            is Double -> value.isFinite()
            is Float -> value.isFinite()
            else -> true
        }

        private fun normalize(value: Any?): Any? = if (value === undefined) null else value
    }
}
