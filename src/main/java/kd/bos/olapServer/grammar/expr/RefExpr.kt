/*
 * Expression for a named reference: execute asks the context for its value, and encode wraps the
 * name in backticks.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

class RefExpr(override val name: String, override val charIndexAtFormula: Int) : IRefExpr {
    override fun execute(ctx: IExecuteContext): Any? = ctx.getValue(this)

    override fun encode(): String = "`$name`"
}
