/*
 * Holds a query dimension filter as metadata with an integer id, keeping the filter's dimension
 * and member set so it can rebuild, list or print them.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.JsonHelper

class XDimensionFilter(xId: Int, filter: DimensionFilter):
    AbstractMetadata(xId) {

    val dimension: Dimension = filter.dimension
    val members: Set<Member> = filter.members

    init{
        // Runs after the two property initializers above, so dimension and members are read from
        // the filter before it is frozen.
        filter.freeze()
    }

    fun toDimensionFilter(): DimensionFilter{
        return DimensionFilter(dimension, members)
    }

    fun toTypedArray(): Array<Member> {
        return members.toTypedArray()
    }

    override fun toString(): String {
        return "{dimension:${dimension.name},members:${JsonHelper.mapper.writeValueAsString(members.map { it.name }.toTypedArray())} }"
    }
}
