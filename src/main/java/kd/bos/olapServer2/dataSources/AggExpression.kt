/*
 * Builds an aggregation formula as a left-hand name plus an ordered list of AggPair entries. Each
 * entry pairs a member with a one-character operator appended by add, subtract, multiply or
 * divide, and each call returns the same expression so terms can be chained.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * expressLeft is the left-hand side; expressRight holds member/operator pairs in the order added,
 * and toString prints them space-separated after "=".
 */
class AggExpression @JsonCreator constructor(
    @JsonProperty("expressLeft") var expressLeft: String,
    @JsonProperty("expressRight") var expressRight: MutableList<AggPair>
) : IExpressionItem {
    constructor() : this("", ArrayList())
    constructor(expressLeft: String) : this(expressLeft, ArrayList())


    fun add(member: String): AggExpression {
        expressRight.add(AggPair(member, "+"))
        return this
    }

    fun subtract(member: String): AggExpression {
        expressRight.add(AggPair(member, "-"))
        return this
    }

    fun multiply(member: String): AggExpression {
        expressRight.add(AggPair(member, "*"))
        return this
    }

    fun divide(member: String): AggExpression {
        expressRight.add(AggPair(member, "/"))
        return this
    }

    override fun toString(): String {
        return "$expressLeft = ${expressRight.joinToString(separator = " ", transform = { it.toString() })}"
    }

    /**
     * True only when every operator is exactly "+" or "-"; an empty right side also yields true.
     * For example, add("A").subtract("B") passes, while a later multiply("C") makes it false.
     */
    fun canChangeToMultiAgg(): Boolean {
        for (i in expressRight) {
            if (i.aggOprt.length == 1 && (i.aggOprt[0] == '+' || i.aggOprt[0] == '-'))
                continue
            return false
        }
        return true
    }

}
