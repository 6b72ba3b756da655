/*
 * Answers null for every node it is asked about, so any value read in an expression evaluates to
 * null.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr

/**
 * 没有任何值的执行上下文，用于执行不读取值的表达式（例如 m(...)）。
 */
object EmptyExecuteContext : IExecuteContext {
    override fun getValue(expr: IExpr?): Any? = null
}
