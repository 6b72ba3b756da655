/*
 * Describes a select query as a Jackson-mapped object: the dimension, measure and filter lists are
 * always present, while each optional setting sits in a nullable private field under its JSON
 * name. Public properties marked JsonIgnore read those fields with defaults of false or
 * DynamicCalcVersion.V1. orderBy and orFilter create and store an empty collection on first read.
 * The add methods return the same instance, so calls can be chained while a query is built.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The class is open so SelectCommandInfoV1 can override excludeDynamicCalcResult.
 */
open class SelectCommandInfo : CommandInfo {

    @JsonProperty("dimensions")
    var dimensions: MutableList<String>

    @JsonProperty("measures")
    var measures: MutableList<String>

    @JsonProperty("filter")
    var filter: MutableList<DimensionFilterItem>

    @JsonProperty("top")
    var top: Long = 0

    @JsonProperty("measureFilter")
    var measureFilter: String? = null

    /**
     * Each private field below stays null until it is set or first read, so an option absent from
     * the JSON keeps no value of its own.
     */
    @JsonProperty("orderBy")
    private var _orderBy: MutableList<OrderByItem>? = null

    @JsonProperty("excludeDynamicCalcResult")
    private var _excludeDynamicCalcResult: Boolean? = null

    @JsonProperty("includeDynamicMemberWhenNullFilter")
    private var _includeDynamicMemberWhenNullFilter: Boolean? = null

    @JsonProperty("excludeNull")
    private var _excludeNull: Boolean? = null

    @JsonProperty("excludeNullOrDefault")
    private var _excludeNullOrDefault: Boolean? = null

    @JsonProperty("dynamicCalcVersion")
    private var _dynamicCalcVersion: DynamicCalcVersion? = null

    @JsonProperty("selectALLWhenNullFilter")
    private var _selectALLWhenNullFilter: Boolean? = null

    @JsonProperty("OrFilter")
    private var _orFilter: OrDimensionFilterItemCollection? = null

    @get:JsonIgnore
    val orderBy: MutableList<OrderByItem>
        get() = _orderBy ?: ArrayList<OrderByItem>().also { _orderBy = it }

    // false is kept as null
    @get:JsonIgnore
    @set:JsonIgnore
    open var excludeDynamicCalcResult: Boolean
        get() = _excludeDynamicCalcResult ?: false
        set(value) {
            _excludeDynamicCalcResult = if (value) value else null
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var includeDynamicMemberWhenNullFilter: Boolean
        get() = _includeDynamicMemberWhenNullFilter ?: false
        set(value) {
            // Unlike excludeDynamicCalcResult, false is stored here as false, so the field is
            // non-null after any set.
            _includeDynamicMemberWhenNullFilter = value
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNull: Boolean
        get() = _excludeNull ?: false
        set(value) {
            _excludeNull = value
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var excludeNullOrDefault: Boolean
        get() = _excludeNullOrDefault ?: false
        set(value) {
            _excludeNullOrDefault = value
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var dynamicCalcVersion: DynamicCalcVersion
        get() = _dynamicCalcVersion ?: DynamicCalcVersion.V1
        set(value) {
            _dynamicCalcVersion = value
        }

    @get:JsonIgnore
    @set:JsonIgnore
    var selectALLWhenNullFilter: Boolean
        get() = _selectALLWhenNullFilter ?: false
        set(value) {
            _selectALLWhenNullFilter = value
        }

    @get:JsonIgnore
    val orFilter: OrDimensionFilterItemCollection
        get() = _orFilter ?: OrDimensionFilterItemCollection(ArrayList()).also { _orFilter = it }

    /**
     * Jackson calls this constructor, and a missing or null array becomes an empty mutable list,
     * so the three lists are never null.
     */
    @JsonCreator
    constructor(
        @JsonProperty("dimensions") dimensions: MutableList<String>?,
        @JsonProperty("measures") measures: MutableList<String>?,
        @JsonProperty("filter") filter: MutableList<DimensionFilterItem>?
    ) : super() {
        val d = dimensions ?: arrayListOf()
        val m = measures ?: arrayListOf()
        val f = filter ?: arrayListOf()

        this.dimensions = d
        this.measures = m
        this.filter = f
    }

    constructor() : this(ArrayList(), ArrayList(), ArrayList())

    /**
     * This goes through the orFilter getter, so the first call also creates the OR collection.
     */
    fun addOrFilter(item: AndDimensionFilterItemCollection) = apply {
        orFilter.addOrFilter(item)
    }

    fun addDims(vararg dims: String) = apply {
        // With no arguments nothing is added. For example,
        // SelectCommandInfo().addDims("a").addMeasures("m") yields dimensions [a] and measures
        // [m].
        dims.takeIf { it.isNotEmpty() }?.let {
            dimensions.addAll(it)
        }
    }

    fun addMeasures(vararg measures: String) = apply {
        measures.takeIf { it.isNotEmpty() }?.let {
            this.measures.addAll(it)
        }
    }

    fun addFilter(filterName: String, vararg filterValue: String) = apply {
        // The new condition is added to this query's own filter list, and the method returns this
        // for chaining.
        DimensionFilterItem.addFilter(filter, filterName, filterValue)
    }
}
