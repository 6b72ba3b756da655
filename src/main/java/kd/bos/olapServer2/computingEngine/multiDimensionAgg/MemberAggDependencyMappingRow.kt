/*
 * Packs one aggregation-dependency mapping row into a Long. The target member position sits in the
 * low 32 bits, the AggOperators ordinal in bits 32–39, and flags in bits 40 (stored), 41 (self to
 * self) and 42 (to virtual). create always sets bit 63, so every row it builds is non-zero and 0
 * (EMPTY_RAW) can mark an empty slot in a LongArray table. Several getters are aliases that read
 * the same field.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.metadata.Dimension

/**
 * ### struct LongStruct
 * | space | type | comment        |
 * |-------|------|----------------|
 * | 32    | uint | targetMember   |
 * | 8     | uint | aggOperatorId  |
 * | 3     | uint | flags          |
 * | 20    |      | reserved       |
 * | 1     |      | always 1       |
 */
@JvmInline
internal value class MemberAggDependencyMappingRow(val raw: Long) {
    companion object {
        fun create(
            targetMember: Int,
            operator: AggOperators,
            isStored: Boolean,
            isAggSelfToSelf: Boolean = false,
            isAggToVirtual: Boolean = false
        ): MemberAggDependencyMappingRow {
            if (DebugContext.traceEnabled) {
                // A self-to-self row must also be stored; this is checked only when tracing is
                // enabled.
                require(!isAggSelfToSelf || isStored)
            }
            // The mask keeps a negative member from sign-extending into the operator and flag
            // bits. For example, member 7 with operator ordinal 2, stored, gives
            // 0x8000_0102_0000_0007.
            val raw = targetMember.toLong().and(0xffffffffL) or
                    (operator.ordinal.toLong() shl 32) or
                    (if (isStored) if (isAggSelfToSelf) 3L shl 40 else 1L shl 40 else 0L) or
                    (if (isAggToVirtual) 1L shl 42 else 0L) or
                    Long.MIN_VALUE
            return MemberAggDependencyMappingRow(raw)
        }

        fun createStored(sourceMember: Int): MemberAggDependencyMappingRow {
            return create(sourceMember, AggOperators.PLUS, true, false)
        }

        const val INVALID_RAW = -0x7fffffff00000001L
        const val EMPTY_RAW = 0L

        val invalidMappingRow: MemberAggDependencyMappingRow = create(-1, AggOperators.PLUS, false)

        fun isRowStored(row: MemberAggDependencyMappingRow): Boolean = row.isStored

        /**
         * The operator's ordinal, as AggOperators.getOperator(Int) reads it.
         */
        fun getOperatorNo(row: MemberAggDependencyMappingRow): Int = row.operatorId
    }

    /**
     * The packed form, as kept in LongArray tables.
     */
    val value: Long get() = raw

    private val operatorId get() = (raw ushr 32).toInt() and 0xff
    val targetMember: Int get() = raw.toInt()
    val sourceMember: Int get() = targetMember
    val member: Int get() = targetMember

    val operator get() = AggOperators.getOperator(operatorId)
    val aggOperator: Int get() = operatorId
    val sourceOpt: Int get() = operatorId
    val isStored get() = raw and (1L shl 40) != 0L
    val isAggSelfToSelf get() = raw and (2L shl 40) != 0L
    val isAggToVirtual get() = raw and (1L shl 42) != 0L
    val mustDuplicate get() = isStored
    val mustReferencedOrDuplicate get() = isAggSelfToSelf

    /**
     * Only the stored row (the member to itself) is kept when aggregation is shielded.
     */
    val isShieldAgg get() = isStored
    /**
     * Mask 5 covers bits 40 and 42, so this is true for a stored row or for a row that aggregates
     * to a virtual member.
     */
    val isToStoredOrVirtual get() = raw and (5L shl 40) != 0L

    fun transform(key: IntArray, dimensionPosition: Int) {
        key[dimensionPosition] = targetMember
    }

    override fun toString(): String = getDebugString(targetMember.toString())

    /**
     * Example: a stored PLUS row for member 7 prints as *7, and any other operator appends its
     * code.
     */
    fun getDebugString(memberName: String): String {
        return buildString {
            append(if (isStored) "*" else "")
            append(memberName)
            append(if (operator == AggOperators.PLUS) "" else operator.code)
        }
    }

    fun getMemberName(dimension: Dimension): String {
        return dimension.members[raw.toInt()].name + "[" + raw.toInt() + "]"
    }
}
