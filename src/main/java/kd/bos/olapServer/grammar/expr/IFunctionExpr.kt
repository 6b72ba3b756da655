package kd.bos.olapServer.grammar.expr

/**
 * A call of a registered function; subExprs are its arguments.
 */
interface IFunctionExpr : IOpExpr {
    val name: String
}
