package kd.bos.olapServer2.common

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Compares dimension keys over every dimension: same count and same member at each position.
 */
object DefaultEqualityComparer : IEqualityComparer<IDimensionKeys> {
    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean = IDimensionKeys.equals(x, y)

    override fun getHashCode(obj: IDimensionKeys): Long = IDimensionKeys.getHashCode(obj)
}
