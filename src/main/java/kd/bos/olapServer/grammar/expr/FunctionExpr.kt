/*
 * Calls a registered DragonFunction with its argument nodes unevaluated, so the function decides
 * which arguments to run; encode writes name(arg, ...) from the arguments' encodings.
 */
package kd.bos.olapServer.grammar.expr

import kd.bos.olapServer.grammar.DragonFunction
import kd.bos.olapServer.grammar.IExecuteContext

class FunctionExpr(val function: DragonFunction, override val subExprs: Array<IExpr>, override val charIndexAtFormula: Int) : IFunctionExpr {
    override val name: String
        get() = function.name

    override fun execute(ctx: IExecuteContext): Any? = function.execute(ctx, subExprs)

    override fun encode(): String = subExprs.joinToString(", ", "$name(", ")") { it.encode() }
}
