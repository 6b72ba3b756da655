/*
 * Stands for an ALL member as an expression unit with no factor list: it reports every key as
 * calculated and rejects any request for factors or a factor bitmap with NotSupportedException.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.ALLMember
import kd.bos.olapServer2.metadata.Member

class ALLMemberExpressionUnit(member: ALLMember) : ExpressionUnit(-1, member) {

    override val factors: Collection<AggFactor>
        get() {
            throw kd.bos.olapServer2.common.NotSupportedException("AllMemberExpressionUnit not support factors.")
        }
    /**
     * Returns true for any key without inspecting it.
     */
    override fun isCalculated(key: IDimensionKeys): Boolean {
        return true
    }


    override val factorBitmap: Collection<Member>
        get() {
            throw NotSupportedException("AllMemberExpressionUnit not support factorBitmap.")
        }

}
