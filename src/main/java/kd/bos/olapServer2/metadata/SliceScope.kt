/*
 * Grants data access through one or more dimension slices. Each slice is turned into a
 * DimensionFilter, and a key is inside the scope only when every slice filter matches it. With no
 * slices the scope reports itself as disabled.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.containsAny
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.XDimensionFilterCollection

/**
 * 有切片的数据存取权限。可能有多个切片维度多个切片值的情况。
 */
class SliceScope(xId: Int, name: String, val slices: XDimensionFilterCollection) : CubeDataScope(xId, name) {

    override val enabled: Boolean
        get() = slices.count != 0

    override fun test(key: IDimensionKeys): Boolean {
        // With no slices the loop never runs and the key is accepted. Otherwise the first filter
        // that fails ends the check.
        var inSlice = true
        // 逐个判断是否在切片中，若不满足，退出判断。
        for (slice in slices) {
            if (!slice.toDimensionFilter().match(key)) {
                inSlice = false
                break
            }
        }
        return inSlice
    }

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        // The filters are rebuilt on every call. The result is true if any slice on this dimension
        // lists the member.
        return slices
            .map { it.toDimensionFilter() }
            .any {
                it.dimension == dimension && it.members.any { m -> m == member }
            }
    }

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
        return slices
            .map { it.toDimensionFilter() }
            .any {
                it.dimension == dimension && containsAny(it.members as Collection<Member>, members)
            }
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        for (slice in slices) {
            if (slice.toDimensionFilter().dimension == dimension) {
                return true
            }
        }
        return false
    }
}
