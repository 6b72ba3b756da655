/*
 * Dimension select field whose current member index is fixed when it is constructed.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class FixedDimensionSelectField(
    override val dimension: Dimension,
    override val current: Int
) : IDimensionSelectField, IDimensionSelectFieldV1{
    override val name: String
        get() = dimension.name

    /**
     * Builds a new array of all of the dimension's members on every read.
     */
    override val outMembers: Array<Member>
        get() = dimension.members.toMutableList().toTypedArray()
}
