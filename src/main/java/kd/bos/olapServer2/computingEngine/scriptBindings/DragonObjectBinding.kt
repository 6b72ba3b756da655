/*
 * The parser hands each value node to getValue, and the value always comes from scope. The members
 * collection only maps a bare name to a member first. Any other kind of node, including null,
 * throws NotSupportedException.
 */
package kd.bos.olapServer2.computingEngine.scriptBindings

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IRefExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IComputingScope
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.Res

/**
 * 计算单元执行龙表达式时的上下文：因子节点取作用域中该因子的值，名称取主维度上同名成员的值，
 * 引用按维度成员文本取值。
 */
class DragonObjectBinding(private val members: MemberCollection?, val scope: IComputingScope) : IExecuteContext {
    override fun getValue(expr: IExpr?): Any? {
        return when (expr) {
            is FactoryExpr -> scope.getValue(expr.factor)
            is IVariantExpr -> {
                // Without a member collection a bare name cannot be resolved, so it throws instead
                // of falling back to a lookup by text.
                val memberCollection = members ?: throw Res.getNullPointerException(Res.computingScopeException_1, expr.name)
                scope.getValue(memberCollection[expr.name])
            }
            is IRefExpr -> scope.getValue(expr.name)
            else -> throw NotSupportedException("not support ${expr?.encode()}")
        }
    }
}
