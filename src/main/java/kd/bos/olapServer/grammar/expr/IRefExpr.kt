package kd.bos.olapServer.grammar.expr

/**
 * A reference written between backticks, e.g. `Account.1001`; name is the text inside.
 */
interface IRefExpr : IExpr {
    val name: String
}
