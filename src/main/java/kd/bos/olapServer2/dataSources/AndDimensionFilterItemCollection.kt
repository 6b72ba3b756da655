/*
 * Holds the "andFilters" list of dimension filters, which grows through chained addFilter calls
 * that pass the list to DimensionFilterItem.addFilter.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class AndDimensionFilterItemCollection(
    @JsonProperty("andFilters") var andFilters: MutableList<DimensionFilterItem> = mutableListOf())
{
    @JsonIgnore
    fun addFilter(filterName: String, vararg filterValue: String): AndDimensionFilterItemCollection {
        // The list is changed in place, and returning this lets calls chain after create().
        DimensionFilterItem.addFilter(andFilters, filterName, filterValue)
        return this
    }
    companion object {
        @JvmStatic
        fun create(): AndDimensionFilterItemCollection {
            val andFilter = AndDimensionFilterItemCollection()
            return andFilter
        }
    }
}
