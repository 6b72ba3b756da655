package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.tools.Res

class DimensionFilterItem(
        @JsonProperty("name") var name: String = "",
        @JsonProperty("values") var values: MutableList<String> = mutableListOf<String>()
) {
    companion object {
        /**
         * Rejects an empty name, an empty value list and a name already present (compared
         * exactly), so each name appears at most once. values are copied into a new list.
         */
        internal fun addFilter(filters: MutableList<DimensionFilterItem>, filterName: String, filterValue: Array<out String>) {
            if (filterName.isEmpty()) throw Res.getRuntimeException(Res.dimensionFilterItemException_1)
            if (filterValue.isEmpty()) throw Res.getRuntimeException(Res.dimensionFilterItemException_2)
            if (filters.any { it.name == filterName })
                throw Res.getRuntimeException(Res.dimensionFilterItemException_3, filterName)

            if (filterValue.isNotEmpty()) {
                val filterItem = DimensionFilterItem(filterName, filterValue.toMutableList())
                filters.add(filterItem)
            }
        }

    }
}
