/*
 * Models the virtual "ALL" member of a dimension: it has no original expression, and for any
 * scenario type it expands to an `ALLMemberExpressionUnit` wrapping itself.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.expressions.ALLMemberExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

class ALLMember(position: Int, parentPointer: IMetadataPointer<Dimension>) : VirtualMember(position, parentPointer) {

    companion object {
        const val ALL_NAME = "ALL"
    }

    override val name: String
        get() = ALL_NAME

    override fun tryGetOriginal(): ExpressionUnit? {
        return null
    }

    /**
     * The `scenarioType` argument is ignored, and a new unit is built on every call.
     */
    override fun tryGetExpandedExpression(scenarioType: ScenarioTypes): ExpressionUnit {
        return ALLMemberExpressionUnit(this)
    }
}
