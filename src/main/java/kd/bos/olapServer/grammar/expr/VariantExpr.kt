/*
 * Resolves a variant through the context's getValue; unlike a reference, it encodes as the bare
 * name without backticks.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

class VariantExpr(override val name: String, override val charIndexAtFormula: Int) : IVariantExpr {
    override fun execute(ctx: IExecuteContext): Any? = ctx.getValue(this)

    override fun encode(): String = name
}
