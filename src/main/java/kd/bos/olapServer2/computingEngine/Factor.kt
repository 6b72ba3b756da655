/*
 * A formula dependency: the data it reads, possibly from another cube, and its id. Id 0 marks the
 * target, equality uses data and id, and cubeId is 0 unless the data comes from another cube.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 依赖因子。可能依赖其他Cube的数据。
 */
class Factor(val data: OverrideData, val id: Int, val requiresBroadcast: Boolean = true) {
    override fun hashCode(): Int {
        return data.hashCode() + id
    }

    override fun equals(other: Any?): Boolean {
        return when (other) {
            is Factor -> data == other.data && id == other.id
            else -> false
        }
    }

    /**
     * Computed once at construction from the data's override dimension group.
     */
    val overrideDimensionIndexes = data.createOverrideDimensionGroup().overrideDimensionIndexes

    val isTarget: Boolean
        get() = id == 0

    val cubeId: Int
        get() = if (data is OverrideOtherCubeData) data.cubeId else 0

    override fun toString() = "${if (cubeId == 0) id.toString() else "$cubeId: $id"}: $data"
}
