package kd.bos.olapServer.grammar.expr

/**
 * A node with operands: an operator or a function call. The operands may be replaced in place.
 */
interface IOpExpr : IExpr {
    val subExprs: Array<IExpr>
}
