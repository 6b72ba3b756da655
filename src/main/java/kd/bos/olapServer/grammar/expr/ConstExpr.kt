package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * A literal: a number, a string, true, false or null. [text] is its formula text, with the quotes
 * of a string.
 */
class ConstExpr(val value: Any?, private val text: String, override val charIndexAtFormula: Int) : IExpr {
    override fun execute(ctx: IExecuteContext): Any? = value

    override fun encode(): String = text
}
