package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.tools.Res

class DimensionFilterItem(
        @JsonProperty("name") var Name: String = "",
        @JsonProperty("values") var Values: MutableList<String> = mutableListOf<String>()
) {
    companion object {
        /**
         * Rejects an empty name, an empty value list and a name already present (compared
         * exactly), so each name appears at most once. Values are copied into a new list.
         */
        internal fun MutableList<DimensionFilterItem>.addFilter(filterName: String, vararg filterValue: String) {
            if (filterName.isEmpty()) throw Res.getRuntimeException(Res.dimensionFilterItemException_1)
            if (filterValue.isEmpty()) throw Res.getRuntimeException(Res.dimensionFilterItemException_2)
            if (this.any { it.Name == filterName })
                throw Res.getRuntimeException(Res.dimensionFilterItemException_3, filterName)

            if (filterValue.isNotEmpty()) {
                val filterItem = DimensionFilterItem(filterName, filterValue.toMutableList())
                this.add(filterItem)
            }
        }

    }
}
