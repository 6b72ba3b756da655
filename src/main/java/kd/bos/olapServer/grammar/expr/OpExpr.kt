/*
 * Evaluates one operator node: execute runs the operand nodes and hands their values to the
 * arithmetic, comparison and equality helpers of DragonEngine, while the logical operators and the
 * conditional test Booleans here. Each enum constant holds a symbol and whether the operator
 * yields a Boolean, which DragonEngine.isBooleanReturnData reads. encode rebuilds the formula with
 * parentheses around each binary and conditional node.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.exception.DragonTypeException

/**
 * An operator applied to its operands: one for the unary operators, three for the conditional,
 * two for the others.
 */
class OpExpr(val operator: Operator, override val subExprs: Array<IExpr>, override val charIndexAtFormula: Int) : IOpExpr {

    /**
     * The symbols - and + each belong to two constants, one unary and one binary; the order here
     * does not set precedence, the parser's levels do.
     */
    enum class Operator(val symbol: String, val isBoolean: Boolean) {
        NEGATIVE("-", false), POSITIVE("+", false), NOT("!", true),
        MULTIPLY("*", false), DIVIDE("/", false), MOD("%", false),
        PLUS("+", false), MINUS("-", false),
        LESS("<", true), LESS_EQUAL("<=", true), LARGER(">", true), LARGER_EQUAL(">=", true),
        EQUAL("==", true), NOT_EQUAL("!=", true),
        AND("&&", true), OR("||", true),
        CONDITION("?", false)
    }

    override fun execute(ctx: IExecuteContext): Any? {
        val e = subExprs
        return when (operator) {
            Operator.NEGATIVE -> DragonEngine.negate(e[0].execute(ctx))
            Operator.POSITIVE -> DragonEngine.plus(e[0].execute(ctx))
            // NOT goes through toBoolean, so !null is true and !1 throws DragonTypeException.
            Operator.NOT -> !toBoolean(e[0].execute(ctx))
            Operator.MULTIPLY -> DragonEngine.multiply(e[0].execute(ctx), e[1].execute(ctx))
            Operator.DIVIDE -> DragonEngine.div(e[0].execute(ctx), e[1].execute(ctx))
            Operator.MOD -> DragonEngine.mod(e[0].execute(ctx), e[1].execute(ctx))
            Operator.PLUS -> DragonEngine.add(e[0].execute(ctx), e[1].execute(ctx))
            Operator.MINUS -> DragonEngine.sub(e[0].execute(ctx), e[1].execute(ctx))
            // Comparisons put null and undefined below any value, so null < 0 is true.
            Operator.LESS -> DragonEngine.compare(e[0].execute(ctx), e[1].execute(ctx), operator.symbol) < 0
            Operator.LESS_EQUAL -> DragonEngine.compare(e[0].execute(ctx), e[1].execute(ctx), operator.symbol) <= 0
            Operator.LARGER -> DragonEngine.compare(e[0].execute(ctx), e[1].execute(ctx), operator.symbol) > 0
            Operator.LARGER_EQUAL -> DragonEngine.compare(e[0].execute(ctx), e[1].execute(ctx), operator.symbol) >= 0
            // Equality takes mixed types: 1 == 1.0 is true, and 'a' == 1 is false without an
            // error.
            Operator.EQUAL -> DragonEngine.valueEquals(e[0].execute(ctx), e[1].execute(ctx))
            Operator.NOT_EQUAL -> !DragonEngine.valueEquals(e[0].execute(ctx), e[1].execute(ctx))
            // Both logical operators stop at the first operand that decides the result.
            Operator.AND -> toBoolean(e[0].execute(ctx)) && toBoolean(e[1].execute(ctx))
            Operator.OR -> toBoolean(e[0].execute(ctx)) || toBoolean(e[1].execute(ctx))
            // Only the chosen branch runs; a null condition picks the false branch.
            Operator.CONDITION -> if (toBoolean(e[0].execute(ctx))) e[1].execute(ctx) else e[2].execute(ctx)
        }
    }

    /**
     * A condition reads null as false; any value other than a Boolean is an error.
     */
    private fun toBoolean(value: Any?): Boolean = when (value) {
        is Boolean -> value
        null -> false
        else -> throw DragonTypeException(operator.symbol, value)
    }

    /**
     * A unary node adds no space or parentheses: -a gives -a, and -(a + b) keeps its parentheses
     * because the PLUS operand writes them.
     */
    override fun encode(): String = when (subExprs.size) {
        1 -> operator.symbol + subExprs[0].encode()
        2 -> "(${subExprs[0].encode()} ${operator.symbol} ${subExprs[1].encode()})"
        else -> "(${subExprs[0].encode()} ? ${subExprs[1].encode()} : ${subExprs[2].encode()})"
    }
}
