/*
 * Resolves expression values against a member collection. Variant and reference expressions look
 * up a member by name, a null expression yields a list of every member, and any other expression
 * type throws NotSupportedException.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer.grammar.IExecuteContext
import kd.bos.olapServer.grammar.expr.IExpr
import kd.bos.olapServer.grammar.expr.IVariantExpr
import kd.bos.olapServer.grammar.expr.RefExpr
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection

internal class ScopeDragonObjectBinding(private val members: MemberCollection) : IExecuteContext {
    override fun getValue(expr: IExpr?): Any {
        return when (expr) {
            is IVariantExpr -> members[expr.name]
            is RefExpr -> members[expr.name]
            // The list is presized to realCount and filled from allMembers.
            null -> ArrayList<Member>(members.realCount).also { list ->
                members.allMembers.forEach { list.add(it) }
            }
            else -> throw NotSupportedException()
        }
    }
}
