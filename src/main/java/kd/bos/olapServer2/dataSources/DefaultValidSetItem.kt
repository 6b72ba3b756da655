/*
 * A named valid set of dimension filters. Jackson sees only the nullable field, and the filters
 * property lazily creates and stores an empty list, so it never returns null.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.dataSources.DimensionFilterItem.Companion.addFilter

class DefaultValidSetItem @JsonCreator constructor(@JsonProperty("name") name: String) : MetadataItem(name) {

    @JsonProperty("filters")
    private var _filters: MutableList<DimensionFilterItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var filters: MutableList<DimensionFilterItem>
        get() = _filters ?: mutableListOf<DimensionFilterItem>().also { _filters = it }
        set(value) {
            _filters = value
        }

    constructor() : this("")

    /**
     * Throws through DimensionFilterItem.addFilter on an empty name, an empty value list or a
     * repeated name; on success returns this for chaining.
     */
    fun addFilter(filterName: String, vararg filterValue: String): DefaultValidSetItem {
        DimensionFilterItem.addFilter(filters, filterName, filterValue)
        return this
    }
}
