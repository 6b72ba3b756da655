package kd.bos.olapServer2.query.models

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

/**
 * Keeps the rows whose member of dimension is one of members. members is used as given, not
 * copied; a new filter starts with an empty set of member positions.
 */
class DimensionFilter(val dimension: Dimension, members: Set<Member>) : Filter(), INumberSetFilter {

    constructor(dimension: Dimension) : this(dimension, RoaringBitmapFilterMemberCollection(dimension.members))

    @Suppress("UNCHECKED_CAST")
    val members: MutableSet<Member> = members as MutableSet<Member>

    private var _isFrozen = false

    /**
     * True once frozen, or when the given members were already frozen.
     */
    val isFrozen: Boolean
        get() = _isFrozen || when (val m = members) {
            is BitSetFilterMemberCollection -> m.isFrozen
            is RoaringBitmapFilterMemberCollection -> m.isFrozen
            else -> false
        }

    override fun match(key: IDimensionKeys): Boolean {
        return match(key[dimension.position])
    }

    override fun match(value: Int): Boolean {
        return when (val m = members) {
            is INumberSetFilter -> m.match(value)
            else -> value >= 0 && m.any { it.position == value }
        }
    }

    override fun match(values: IntArray, start: Int, size: Int): Long {
        val m = members
        if (m is INumberSetFilter) {
            return m.match(values, start, size)
        }
        var r = 0L
        for (i in 0 until size) {
            if (match(values[start + i])) {
                r = r or (1L shl i)
            }
        }
        return r
    }

    /**
     * Freezing is one-way: the member set rejects every later change.
     */
    override fun freeze() {
        if (!_isFrozen) {
            when (val m = members) {
                is BitSetFilterMemberCollection -> m.freeze()
                is RoaringBitmapFilterMemberCollection -> m.freeze()
                is SplitFilterMemberCollection -> m.freeze()
            }
            _isFrozen = true
        }
    }

    /**
     * The member with the lowest position, null when the filter holds none.
     */
    val first: Member?
        get() = positionToMember(
            when (val m = members) {
                is BitSetFilterMemberCollection -> m.first
                is ImmutableRoaringBitmapFilterMemberCollection -> m.first
                is SplitFilterMemberCollection -> if (m.isEmpty()) -1 else m.minOf { it.position }
                else -> m.minOfOrNull { it.position } ?: -1
            }
        )

    /**
     * The member with the highest position, null when the filter holds none.
     */
    val last: Member?
        get() = positionToMember(
            when (val m = members) {
                is BitSetFilterMemberCollection -> m.last
                is ImmutableRoaringBitmapFilterMemberCollection -> m.last
                is SplitFilterMemberCollection -> if (m.isEmpty()) -1 else m.maxOf { it.position }
                else -> m.maxOfOrNull { it.position } ?: -1
            }
        )

    private fun positionToMember(position: Int): Member? {
        return if (position < 0) null else dimension.members[position]
    }

    /**
     * The single member, or null when the filter holds none or several.
     */
    fun onlyOneMember(): Member? {
        return if (members.size == 1) members.first() else null
    }

    /**
     * A detached copy. A frozen filter shares its read-only members with the copy, which is frozen
     * too.
     */
    fun clone(): DimensionFilter {
        if (!isFrozen) {
            return cloneWithoutFrozen()
        }
        val m = members
        val r = when (m) {
            is BitSetFilterMemberCollection -> DimensionFilter(dimension, m.clone())
            is RoaringBitmapFilterMemberCollection -> DimensionFilter(dimension, m.clone())
            else -> DimensionFilter(dimension, m)
        }
        r._isFrozen = true
        return r
    }

    /**
     * A detached copy whose members can always be changed, without touching this filter.
     */
    fun cloneWithoutFrozen(): DimensionFilter {
        val copy: MutableSet<Member> = when (val m = members) {
            is BitSetFilterMemberCollection -> m.cloneWithoutFrozen()
            is RoaringBitmapFilterMemberCollection -> m.cloneWithoutFrozen()
            else -> RoaringBitmapFilterMemberCollection(dimension.members).also { it.addAll(m) }
        }
        return DimensionFilter(dimension, copy)
    }

    override fun toString(): String {
        return "${dimension.name} in ${toDebugString(members)}"
    }

    companion object {
        private const val debugMemberLimit = 100

        /**
         * The member names, e.g. [a, b, c]; long sets are cut after the first 100 names.
         */
        fun toDebugString(members: Collection<Member>): String {
            return members.joinToString(", ", "[", "]", debugMemberLimit) { it.name }
        }
    }
}
