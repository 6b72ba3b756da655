/*
 * Cube data scope made of discrete member points over a fixed list of dimensions. The points are
 * decoded from a byte array into a MutableDiscretePointScope only on first use. That decoded scope
 * is then reused by key tests, member searches and iteration.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys

class DiscretePointScope(
        xId: Int,
        name: String,
        dimensionCount: Int,
        val dimensions: Array<Dimension>,
        val points: ByteArray
) : CubeDataScope(xId, name), Iterable<Array<Member>> {
    /**
     * Decoding happens once, on the first call that needs points; enabled and containsDimension
     * never trigger it.
     */
    private val mutableDiscretePointScope: Lazy<MutableDiscretePointScope<Dimension, Member>> = lazy {
        MutableDiscretePointScope<Dimension, Member>(dimensions, dimensionCount, name).apply { read(points) }
    }

    /**
     * Size check on the raw bytes only: with 3 dimensions the threshold is 4 * 4 = 16, so 17 or
     * more bytes enable the scope.
     */
    override val enabled: Boolean
        get() = points.size > 4 * (dimensions.size + 1)

    override fun test(key: IDimensionKeys) = mutableDiscretePointScope.value.test(key)

    /**
     * Linear scan over every point, which decodes the points if needed; a dimension outside this
     * scope returns false without decoding.
     */
    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        val dimIndex = getDimensionIndex(dimension);
        if (dimIndex != -1) {
            for (point in mutableDiscretePointScope.value) {
                if (point[dimIndex] == member) return true
            }
        }
        return false
    }

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
        val dimIndex = getDimensionIndex(dimension);
        if (dimIndex != -1) {
            for (point in mutableDiscretePointScope.value) {
                if (point[dimIndex] in members) return true
            }
        }
        return false
    }

    private fun getDimensionIndex(dimension: Dimension): Int {
        for (index in dimensions.indices) {
            val dim = dimensions[index];
            // Matches by identity, while containsDimension compares with ==.
            if (dim === dimension) return index;
        }
        return -1;
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        for (dim in this.dimensions)
            if (dim == dimension) return true;
        return false
    }

    override fun iterator(): Iterator<Array<Member>> = mutableDiscretePointScope.value.iterator();


}
