/*
 * Checks this JSON metadata item and turns it into an AggFunSlowEvolvingExpressionUnitBuilder. The
 * observed property names come from the properties map. The base expression item is built into a
 * nested builder with the same cube builder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.builds.AggFunSlowEvolvingExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

/**
 * An AggFunExpressionMetadataItem whose result follows the slowly evolving properties named in
 * observedPropertyNames.
 */
class AggFunSlowEvolvingExpressionMetadataItem(
    name: String
) : ExpressionMetadataItem(name) {
    constructor() : this("")

    /**
     * Backed by the "observedPropertyNames" entry in properties.
     */
    var observedPropertyNames: String?
        @JsonIgnore get() = properties.getValueOrNull("observedPropertyNames")
        @JsonIgnore set(value) { this.properties.setOrRemove("observedPropertyNames", value) }

    var baseExpression: AggFunExpressionMetadataItem? = null

    override fun createBuilder(cubeBuilder: CubeBuilder): AggFunSlowEvolvingExpressionUnitBuilder {
        val builder = AggFunSlowEvolvingExpressionUnitBuilder()
        val opn = this.observedPropertyNames
        // Checked before the base expression, so a missing name is reported first when both are
        // absent.
        if (opn.isNullOrBlank())
            throw Res.getRuntimeException(Res.commonException_12, "observedPropertyNames")
        builder.observedPropertyNames = opn
        val be = this.baseExpression
            ?: throw Res.getRuntimeException(Res.commonException_12, "baseExpression")
        // The base item's own checks run here, so a blank aggOperatorExpression in the base also
        // fails this build.
        builder.baseExpression = be.createBuilder(cubeBuilder)
        return builder
    }
}
