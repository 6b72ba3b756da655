/*
 * Describes, for one dimension, how members map to aggregation dependency rows: lookup by member
 * position, or filling a LocalSafeArray for a key set, plus two flags and a source version.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension

internal interface IDimensionAggDependencyMappingTable {
    val dimension: Dimension

    fun tryGetMappingRows(memberPosition: Int): MemberAggDependencyMappingRowCollection?

    fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray)

    val isAllMapToOneTarget: Boolean
    val notAnyExpressionRule: Boolean
    val sourceVersion: Long
}
