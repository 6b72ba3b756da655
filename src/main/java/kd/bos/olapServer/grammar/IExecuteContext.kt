package kd.bos.olapServer.grammar

import kd.bos.olapServer.grammar.expr.IExpr

/**
 * Supplies the values of the names in an expression: a variant, a reference or any other leaf asks
 * the context for its value with itself as the argument.
 */
fun interface IExecuteContext {
    fun getValue(expr: IExpr?): Any?
}
