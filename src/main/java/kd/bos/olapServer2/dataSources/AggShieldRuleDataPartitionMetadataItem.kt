/*
 * Checks a data-partition shield rule against the cube being built and, if it passes, returns an
 * AggShieldRuleDataPartitionBuilder carrying the past period names. The cube needs Year and Period
 * dimensions, and each past period must be a distinct, existing, non-calculated Period member. The
 * first failed check throws a not-supported exception built from cmd.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.AggShieldRuleBuilder
import kd.bos.olapServer2.metadata.builds.AggShieldRuleDataPartitionBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.tools.Res

//规则分区
class AggShieldRuleDataPartitionMetadataItem @JsonCreator constructor(
    @JsonProperty("name") name: String,
    @JsonProperty("pastPeriods") var pastPeriods: MutableList<String>
) : AggShieldRuleMetadataItem(name) {
    override fun createBuilder(cubeBuilder: CubeBuilder, cmd: MetadataCommandInfo): AggShieldRuleBuilder {
        val dimensions = cubeBuilder.dimensions

        //region 是否支持该规则，取决于是否存在Year和Period维度，以及维度下的成员名是否与规则中的一致
        if (!dimensions.contains("Year")
            || !dimensions.contains("Period")
        ) {
            throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_1, cmd)
        }

        //检查是否为空及重复成员
        val pastPeriodsSet = pastPeriods.map { it.uppercase() }.toSet()
        if (pastPeriods.isEmpty() || pastPeriodsSet.size != pastPeriods.size) {
            throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_2, cmd)
        }

        //过去期间成员必须存在，且必须是基础成员（非计算成员）
        val members1 = cubeBuilder.dimensions["Period"].members
        // Existence is checked before storage type, so the member lookup in the second test only
        // runs for names the Period dimension contains.
        for (i in pastPeriods) {
            if (!members1.contains(i)) {
                throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_3, cmd, i)
            }
            if (members1[i].storageType.isCalculated) {
                throw Res.getNotSupportedException(Res.aggShieldRuleDataPartitionMetadataItemException_4, cmd, i)
            }
        }
        //endregion

        val builder = AggShieldRuleDataPartitionBuilder(this.name)
        builder.pastPeriods = pastPeriods.toTypedArray()
        return builder
    }
}
