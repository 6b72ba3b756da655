/*
 * Holds one aggregation axis: an optional main dimension name, a list of AggExpression items and a
 * list of fixed member names. Jackson reads and writes the private backing fields, and both lists
 * are created on first read. The add methods return the axis so calls can be chained.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AggAxis {
    @JsonProperty("mainDimName")
    var mainDimensionName: String? = null

    @JsonProperty("expressionItems")
    private var _expressionItems: MutableList<AggExpression>? = null

    /**
     * The new list is stored back in the field so later adds land in the list that Jackson writes.
     */
    val expressionItems: MutableList<AggExpression>
        @JsonIgnore get() {
            return _expressionItems ?: ArrayList<AggExpression>().also {
                _expressionItems = it
            }
        }

    fun addExpressionItem(expressionItem: AggExpression): AggAxis {
        expressionItems.add(expressionItem)
        return this
    }

    @JsonProperty("fixedMembers")
    private var _fixedMembers: MutableList<String>? = null

    val fixedMembers: MutableList<String>
        @JsonIgnore get() {
            return this._fixedMembers ?: ArrayList<String>().also {
                _fixedMembers = it
            }
        }

    fun addFixedMember(member: String): AggAxis {
        this.fixedMembers.add(member)
        return this
    }
}
