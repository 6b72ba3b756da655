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
     * Only reads cubeBuilder while checking: each item must name a dimension of the cube (the get
     * throws otherwise) and only once, so a bad rule is refused before the command saves it.
     */
    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        if (items.isEmpty()) {
            throw Res.getRuntimeException(Res.aggShieldRuleMetadataCommandException_3)
        }
        items.forEach { cubeBuilder.dimensions[it] }
        if (items.toSet().size != items.size) {
            throw Res.getRuntimeException(Res.aggShieldRuleException_1, items.toString())
        }
        val builder = AggShieldRuleBlackListBuilder(this.name)
        builder.items = items.toTypedArray()
        return builder
    }
}
