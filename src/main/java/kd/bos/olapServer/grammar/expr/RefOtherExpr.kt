package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.IExecuteContext

/**
 * A reference into another cube, written Cube!`Dim.Member` (or `Cube`!`Dim.Member`): target is the
 * cube name and name the reference inside the backticks.
 */
class RefOtherExpr(val target: String, override val name: String, override val charIndexAtFormula: Int) : IRefExpr {
    override fun execute(ctx: IExecuteContext): Any? = ctx.getValue(this)

    override fun encode(): String = "`$target`!`$name`"
}
