package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension

/**
 * Supplies only the dimension and its name, for a dimension that yields no value (no row, or a
 * dimension the caller ignores). Reading current always throws NotSupportedException.
 */
class EmptyDimensionSelectField(override val dimension: Dimension) : IDimensionSelectFieldV1 {
    override val name: String
        get() = dimension.name

    override val current: Int
        get() = throw NotSupportedException()
}
