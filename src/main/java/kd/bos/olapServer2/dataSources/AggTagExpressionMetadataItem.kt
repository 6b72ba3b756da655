/*
 * Describes an aggregation tag expression whose tags text lives in the inherited properties map
 * under the key "tags" rather than in its own field.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.builds.AggTagExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

class AggTagExpressionMetadataItem(
    name: String
) : ExpressionMetadataItem(name) {
    constructor() : this("")

    var tags: String?
        @JsonIgnore get() = properties.getValueOrNull("tags")
        @JsonIgnore set(value) { this.properties.setOrRemove("tags", value) }

    override fun createBuilder(cubeBuilder: CubeBuilder): AggTagExpressionUnitBuilder {
        val builder = AggTagExpressionUnitBuilder()
        val t = this.tags
        // Null, empty or whitespace-only tags throw before any builder value is set, so "  "
        // fails.
        if (t.isNullOrBlank())
            throw Res.getRuntimeException(Res.commonException_12, "tags")
        builder.tags = t
        return builder
    }
}
