/*
 * Looks up the aggregation dependency mapping rows for one dimension's member in a flat table of
 * encoded entries indexed by member position. Depending on the entry, it points the caller's
 * LocalSafeArray at one entry or at a decoded range. It can then add the factor's own stored
 * member.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension

internal class SimpleAggDependencyMappingTable(
    override val dimension: Dimension,
    override val isAllMapToOneTarget: Boolean,
    private val isSelectAllStoredMembers: Boolean,
    private val mapToTarget: LongArray,
    private val memberSize: Int
) : IDimensionAggDependencyMappingTable {

    override val notAnyExpressionRule: Boolean get() = true
    override val sourceVersion: Long get() = 0

    /**
     * Computed once from the dimension and used to read this dimension's member position out of
     * every factor.
     */
    private val dimPos = dimension.position

    override fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray) {
        val memberPosition = factor.get(dimPos)
        val mappingRowRaw = when {
            // Positions at or past memberSize have no entry and fall back to raw value 0, which
            // then goes through the range branch below.
            memberPosition < memberSize -> mapToTarget[memberPosition]
            else -> 0L
        }

        // a negative value is itself a mapping row; otherwise it encodes a range of rows
        if (mappingRowRaw < 0) {
            result.reset(mapToTarget, memberPosition, 1)
        }
        else {
            val range = MemberAggDependencyMappingRange(mappingRowRaw)
            result.reset(mapToTarget, range.offset, range.size)
        }

        // The factor's own position is added only when all stored members are selected and the
        // member is not calculated.
        if (isSelectAllStoredMembers && !dimension.isCalculatedMember(memberPosition)) {
            result.autoInsertStoredMember(memberPosition)
        }
    }

    /**
     * This table offers no lookup by position alone; only mappingRows serves it.
     */
    override fun tryGetMappingRows(memberPosition: Int): MemberAggDependencyMappingRowCollection? {
        throw NotSupportedException()
    }
}
