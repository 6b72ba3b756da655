/*
 * Computing command that names a main dimension and a main measure and carries dimension filters,
 * expression items and optional fixed measures, all taken by the Jackson creator constructor.
 * Three boolean flags live in nullable backing fields behind non-null accessors that read false
 * while unset. isFullComputeMode is public and stays nullable. The secondary constructors supply
 * empty mutable lists and a null fixedMeasures; addFilter and addExpression then append to those
 * lists in place for chained building.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class ComputingCommandInfo @JsonCreator constructor(
        @JsonProperty("mainDimName") var mainDimName: String,
        @JsonProperty("mainMeaName") var mainMeaName: String,
        @JsonProperty("filter") var filter: MutableList<DimensionFilterItem>,
        @JsonProperty("expressionItems") var expressionItems: MutableList<IExpressionItem>,
        @JsonProperty("fixedMeasures") var fixedMeasures: MutableList<FixedMeasureItem>?) : CommandInfo()
{

    /**
     * Reads false while the backing field is null.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter : Boolean
        get() {return (_includeDynamicMemberWhenNullFilter ?: false)}
        set(value){_includeDynamicMemberWhenNullFilter = value;}

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter : Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var isSerial : Boolean
        get() {return (_isSerial ?: false)}
        set(value){_isSerial = value;}

    @JsonProperty("isSerial")
    private var _isSerial : Boolean? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var ignoreDataLock: Boolean
        get() = _ignoreDataLock ?: false
        set(value) {
            // Storing null for false makes a cleared flag serialize as null, the same as one never
            // set. Only true is stored.
            _ignoreDataLock = if(value) value else null;
        }

    @JsonProperty("ignoreDataLock")
    private var _ignoreDataLock : Boolean? = null

    /**
     * Unlike the other flags, null stays visible here, so callers can tell unset apart from false.
     */
    @JsonProperty("isFullComputeMode")
    var isFullComputeMode : Boolean? = null

    /**
     * Empty names and empty lists, with fixedMeasures left null.
     */
    constructor() : this("","")
    constructor(mainDimName: String, mainMeaName: String) : this(mainDimName, mainMeaName, mutableListOf<DimensionFilterItem>(), mutableListOf<IExpressionItem>())
    constructor(mainDimName: String, mainMeaName: String, filter: MutableList<DimensionFilterItem>, expressionItems: MutableList<IExpressionItem>) : this(mainDimName, mainMeaName, filter, expressionItems, null)

    /**
     * Appends to filter in place and returns this so calls chain.
     */
    fun addFilter(filterName: String, vararg filterValue: String):ComputingCommandInfo
    {
        DimensionFilterItem.addFilter(filter,filterName,filterValue)
        return this
    }

    /**
     * Appends in place, so expressions keep insertion order.
     */
    fun addExpression(expression :IExpressionItem):ComputingCommandInfo
    {
        expressionItems.add(expression)
        return this
    }
}
