/*
 * Derives a row's member from one boolean bitmap per member. It returns the position of the first
 * member whose bitmap is set at the iterator's current row.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IImmutableListBoolean
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.tools.Res

/**
 * 一维选择多个整数字段
 */
class DimensionSelectFieldMore(
    override val dimension: Dimension,
    private val bitmaps: Array<IImmutableListBoolean>,
    private val members: Array<Member>,
    private val rowIndexItr: IRowIndexIterator) : IDimensionSelectFieldV1 {
    init {
        // There must be at least two bitmaps, each paired by index with a member.
        require(bitmaps.size > 1)
        require(bitmaps.size == members.size)
    }

    override val name: String
        get() = this.dimension.name

    override val current: Int get() {
        val rowIndex = rowIndexItr.current
        for (i in bitmaps.indices) {
            if (bitmaps[i][rowIndex]) {
                return this.members[i].position
            }
        }
        // A row with no bitmap set raises a runtime exception.
        throw Res.getRuntimeException(Res.commonException_6, rowIndex)
    }

    override val outMembers: Array<Member> get() = members
}
