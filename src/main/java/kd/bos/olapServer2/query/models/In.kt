package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * A filter on dimension that keeps the given members.
 */
fun In(dimension: Dimension, vararg members: Member): DimensionFilter {
    val filter = DimensionFilter(dimension)
    for (member in members) {
        filter.members.add(member)
    }
    return filter
}

/**
 * A filter on dimension that keeps the members with the given names; names that dimension does not
 * know are skipped.
 */
fun inNames(dimension: Dimension, names: Iterator<String>): DimensionFilter {
    val filter = DimensionFilter(dimension)
    val members = dimension.members
    for (name in names) {
        val member = members.tryGet(name)
        if (member != null) {
            filter.members.add(member)
        }
    }
    return filter
}
