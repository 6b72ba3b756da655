/*
 * Executing the node asks the context for its value, and encode writes the factor's data in
 * backquotes, which toString reuses.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer2.computingEngine.Factor

/**
 * 表达式中引用因子的节点：解析时由 v(...)、成员名或引用替换而来，执行时向上下文要该因子的值。
 */
class FactoryExpr(val factor: Factor, override val charIndexAtFormula: Int) : IExpr {
    override fun execute(ctx: IExecuteContext): Any? = ctx.getValue(this)

    override fun encode(): String = "`${factor.data}`"

    override fun toString(): String = encode()
}
