/*
 * Adapts the collection's content equality and content hash to IEqualityComparer, so two
 * collections with equal rows and filter chains count as the same key. The Int hash is widened to
 * Long.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.IEqualityComparer

internal object MemberAggDependencyMappingRowCollectionEqualityComparer :
    IEqualityComparer<MemberAggDependencyMappingRowCollection> {
    override fun equals(
        x: MemberAggDependencyMappingRowCollection,
        y: MemberAggDependencyMappingRowCollection
    ): Boolean {
        return x.contentEquals(y)
    }

    override fun getHashCode(obj: MemberAggDependencyMappingRowCollection): Long {
        return obj.contentHashCode().toLong()
    }
}
