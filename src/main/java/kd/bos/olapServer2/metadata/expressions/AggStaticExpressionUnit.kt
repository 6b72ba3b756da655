/*
 * Base for aggregate expressions with no slow-evolving behaviour, where every key counts as
 * calculated.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member

/*
    静态(非缓动)聚合表达式的基类
 */
sealed class AggStaticExpressionUnit(xId: Int, target: Member) :
    ExpressionUnit(xId, target) {

    final override fun isCalculated(key: IDimensionKeys): Boolean {
        return true
    }

    override fun toString(): String {
        return "${target.name} = ${factors.joinToString(" ")}"
    }
}
