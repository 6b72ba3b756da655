/*
 * Expression unit with the fixed id -1 and a preset factor bitmap; a key is calculated only when
 * the target's proxy lookup for it returns a negative number.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member

internal class TreeEvolvingExpressionUnit(target : Member, override val factorBitmap : Collection<Member>, val proxyFactorList : IntArray)
    : ExpressionUnit(-1, target){

    /**
     * Reading factors always throws RuntimeException.
     */
    override val factors : Collection<AggFactor> get() { throw RuntimeException() }

    override fun isCalculated(key: IDimensionKeys) = target.proxyMembers.getProxyMember(key) < 0
}
