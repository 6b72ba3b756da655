/*
 * Maps every key of a dimension to one fixed row for its "ALL" member with the PLUS operator,
 * ignoring the key or member position asked for. It reports a single target, no expression rules
 * and a source version of 0.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension

internal class OnlyALLMemberDimensionAggDependencyMappingTable(
    override val dimension: Dimension) : IDimensionAggDependencyMappingTable {
    override val isAllMapToOneTarget get() = true
    override val notAnyExpressionRule get() = true
    private val mappingRow4ALLMember = MemberAggDependencyMappingRow.create(
        dimension.members["ALL"].position, AggOperators.PLUS,false, false, true)

    override fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray) = result.reset(mappingRow4ALLMember.value)

    override fun tryGetMappingRows(memberPosition: Int): MemberAggDependencyMappingRowCollection =
        MemberAggDependencyMappingRowCollection(longArrayOf(mappingRow4ALLMember.value))

    override val sourceVersion: Long
        get() = 0L
}
