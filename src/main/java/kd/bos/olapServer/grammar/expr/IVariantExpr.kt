package kd.bos.olapServer.grammar.expr

/**
 * A bare name, e.g. currentMember or a member number, resolved by the execute context.
 */
interface IVariantExpr : IExpr {
    val name: String
}
