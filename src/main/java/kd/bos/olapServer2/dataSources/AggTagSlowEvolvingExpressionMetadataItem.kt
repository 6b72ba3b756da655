/*
 * Describes a slowly evolving tag expression that pairs observed property names, kept in the
 * inherited properties map, with a base AggTagExpressionMetadataItem. Both are required when
 * building.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.builds.AggTagSlowEvolvingExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

class AggTagSlowEvolvingExpressionMetadataItem(
    name: String
) : ExpressionMetadataItem(name) {
    constructor() : this("")

    var observedPropertyNames: String?
        @JsonIgnore get() = properties.getValueOrNull("observedPropertyNames")
        @JsonIgnore set(value) { this.properties.setOrRemove("observedPropertyNames", value) }

    var baseExpression: AggTagExpressionMetadataItem? = null

    override fun createBuilder(cubeBuilder: CubeBuilder): AggTagSlowEvolvingExpressionUnitBuilder {
        val builder = AggTagSlowEvolvingExpressionUnitBuilder()
        val opn = this.observedPropertyNames
        // Blank names throw before the base expression is checked, so when both are missing the
        // error names observedPropertyNames.
        if (opn.isNullOrBlank())
            throw Res.getRuntimeException(Res.commonException_12, "observedPropertyNames")
        builder.observedPropertyNames = opn
        val be = this.baseExpression
            ?: throw Res.getRuntimeException(Res.commonException_12, "baseExpression")
        // The base builder is made with the same cube builder, so its own tags check can throw
        // here too.
        builder.baseExpression = be.createBuilder(cubeBuilder)
        return builder
    }
}
