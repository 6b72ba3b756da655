package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBlackListBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

/**
 * A black list rule: aggregation is shielded along the dimensions named by items.
 */
class AggShieldRuleBlackListMetadataItem @JsonCreator constructor(
    @JsonProperty("name") name: String,
    @JsonProperty("items") var items: MutableList<String>
) : AggShieldRuleMetadataItem(name) {

    /**
     * The dimension names are checked when the rule is built against the cube's dimensions.
     */
    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        if (items.isEmpty()) {
            throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_3)
        }
        val builder = AggShieldRuleBlackListBuilder(this.name)
        builder.items = items.toTypedArray()
        return builder
    }
}
