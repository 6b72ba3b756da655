/*
 * Models one aggregation factor as a member paired with an operator and an optional id, with value
 * equality over all four fields. The companion parses single-character operator strings from
 * AggPair sources and looks the member up by name to build factors. The basic path accepts only
 * plus, minus or '~', and '~' yields no factor.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.dataSources.AggPair
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.tools.Res

class AggFactor(xId: Int, val factor: Member, val id: String?, val operator: AggOperators) : AbstractMetadata(xId) {
    constructor(factor: Member) : this(-1, factor, null, AggOperators.PLUS)
    constructor(factor: Member, operator: AggOperators) : this(-1, factor, null, operator)

    override fun toString() = "$operator ${factor.name}"
    /**
     * Two factors are equal only when xId, member, id and operator all match, so the same member
     * with a different operator or id counts as distinct.
     */
    override fun equals(other: Any?): Boolean {
        return other is AggFactor
                && xId == other.xId
                && factor == other.factor
                && id == other.id
                && operator == other.operator
    }

    override fun hashCode(): Int {
        // Combines the same four fields with a multiplier of 31, treating a null id as 0, so
        // factors that are equal also hash alike.
        var hash = xId
        hash = 31 * hash + factor.hashCode()
        hash = 31 * hash + (id?.hashCode() ?: 0)
        hash = 31 * hash + operator.hashCode()
        return hash
    }

    companion object {
        private fun getOperator(str: String): AggOperators {
            // A string that is not exactly one character, such as "++", is rejected before any
            // character is examined.
            if (str.length == 1) {
                val c = str[0]
                return when (c) {
                    '+' -> AggOperators.PLUS
                    '-' -> AggOperators.SUBTRACT
                    '*' -> AggOperators.MULTIPLY
                    '/' -> AggOperators.DIVIDE
                    else -> throw Res.getNotSupportedException(Res.aggComputingUnitException_1, str)
                }
            } else {
                throw Res.getNotSupportedException(Res.aggComputingUnitException_1, str)
            }
        }

        /**
         * '~' 表示不参与基础汇总，返回 null
         */
        private fun getBasicOperator(str: String): AggOperators? {
            if (str.length == 1) {
                val c = str[0]
                return when (c) {
                    '+' -> AggOperators.PLUS
                    '-' -> AggOperators.SUBTRACT
                    '~' -> null
                    else -> throw Res.getNotSupportedException(Res.multiDimensionAggComputingUnitException_2, str)
                }
            } else {
                // Wrong-length input reports the aggComputingUnitException_1 message, while an
                // unknown single character reports the multi-dimension message.
                throw Res.getNotSupportedException(Res.aggComputingUnitException_1, str)
            }
        }

        fun createFrom(source: AggPair, members: MemberCollection): AggFactor {
            return AggFactor(members[source.name], getOperator(source.aggOprt))
        }

        fun createBasicAggFactor(source: AggPair, members: MemberCollection): AggFactor? {
            // When the operator parses to null ('~'), the member lookup is skipped and null is
            // returned.
            getBasicOperator(source.aggOprt)?.let {
                return AggFactor(members[source.name], it)
            }
            return null
        }

        const val LIMIT_USE_COLUMN_STORED = 512
    }

}
