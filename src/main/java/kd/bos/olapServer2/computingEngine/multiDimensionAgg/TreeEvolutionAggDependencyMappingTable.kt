/*
 * Wraps another dimension mapping table and, before each factor lookup, replaces the factor's
 * member with a proxy member chosen by that member's proxyMembers from the whole factor. Every
 * property and the position-only lookup pass straight through to the wrapped table.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.MemberCollection

internal class TreeEvolutionAggDependencyMappingTable(
    private val members: MemberCollection,
    private val source: IDimensionAggDependencyMappingTable
) : IDimensionAggDependencyMappingTable {

    override val dimension: Dimension
        get() = source.dimension

    /**
     * Read once from the wrapped table's dimension.
     */
    private val dimensionPosition = dimension.position

    override val isAllMapToOneTarget: Boolean
        get() = source.isAllMapToOneTarget

    override val notAnyExpressionRule: Boolean
        get() = source.notAnyExpressionRule

    override val sourceVersion: Long
        get() = source.sourceVersion

    override fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray) {
        val dimMemberId = factor.get(dimensionPosition)
        val member = members.get(dimMemberId)
        val proxyMembers = member.proxyMembers
        // A negative id means no proxy applies, and the factor keeps its own member.
        val proxyID = proxyMembers.getProxyMember(factor)
        // substitute the proxy member before delegating to the source table
        if (proxyID >= 0) factor.array[dimensionPosition] = proxyID
        source.mappingRows(factor, result)
    }

    /**
     * No proxy substitution happens here, because there is no factor to choose a proxy from.
     */
    override fun tryGetMappingRows(memberPosition: Int): MemberAggDependencyMappingRowCollection? {
        return source.tryGetMappingRows(memberPosition)
    }
}
