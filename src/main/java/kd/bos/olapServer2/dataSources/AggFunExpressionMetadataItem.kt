/*
 * A metadata item that is read and written as JSON and turned into an AggFunExpressionUnitBuilder
 * when the cube is built. The expression text is stored in the properties map, while the factor
 * flag and the factor list are plain JSON fields.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.AggFunExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

/**
 * An aggregation by an operator expression ("aggOperatorExpression" in properties). With
 * usingPredefinedFactors the factors are the predefinedFactors listed here.
 */
class AggFunExpressionMetadataItem(
    name: String
) : ExpressionMetadataItem(name) {
    constructor() : this("")

    var aggOperatorExpression: String?
        @JsonIgnore get() = properties.getValueOrNull("aggOperatorExpression")
        @JsonIgnore set(value) { this.properties.setOrRemove("aggOperatorExpression", value) }

    @JsonProperty("usingPredefinedFactors")
    var usingPredefinedFactors: Boolean = false

    @JsonProperty("predefinedFactors")
    var predefinedFactors: MutableList<AggFactorMetadataItem> = ArrayList()

    override fun createBuilder(cubeBuilder: CubeBuilder): AggFunExpressionUnitBuilder {
        val builder = AggFunExpressionUnitBuilder()
        val expression = this.aggOperatorExpression
        // A null, empty or blank expression is refused before any builder field is set.
        if (expression.isNullOrBlank())
            throw Res.getRuntimeException(Res.commonException_12, "aggOperatorExpression")
        builder.aggOperatorExpression = expression
        builder.usingPredefinedFactors = usingPredefinedFactors
        // Each predefined factor is turned into its own builder, in list order, whether or not
        // usingPredefinedFactors is set.
        predefinedFactors.forEach { builder.predefinedFactors.add(it.createBuilder()) }
        return builder
    }
}
