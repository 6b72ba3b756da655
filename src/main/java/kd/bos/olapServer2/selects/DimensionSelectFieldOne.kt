/*
 * Reports the same member position for every row, captured at construction, without any row
 * iterator.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * 一维选择字段
 */
class DimensionSelectFieldOne(
    override val dimension: Dimension,
    member: Member) : IDimensionSelectFieldV1 {

    private val position = member.position

    override val name: String
        get() = this.dimension.name

    override val current: Int get() {
        return position
    }
}
