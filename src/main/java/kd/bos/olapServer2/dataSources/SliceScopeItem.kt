/*
 * A cube data scope made of dimension filter slices read from the "slices" JSON field.
 * createBuilder turns it into a SliceScopeBuilder. Each slice becomes an XDimensionFilterBuilder
 * that keeps the dimension name and replaces every member name with the global ID, as text, of the
 * matching standard member in the cube builder's dimension.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.SliceScopeBuilder
import kd.bos.olapServer2.metadata.builds.XDimensionFilterBuilder

class SliceScopeItem(name: String) : CubeDataScopeItem(name) {
    constructor() : this("")

    @JsonProperty("slices")
    private var _slices: MutableList<DimensionFilterItem>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var slices: MutableList<DimensionFilterItem>
        get() = _slices ?: ArrayList<DimensionFilterItem>().also { _slices = it }
        set(value) {
            _slices = value
        }

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder = SliceScopeBuilder().apply {
        cubeBuilder.initSliceScopeBuilder(this)
    }

    /**
     * This is an extension on CubeBuilder, so dimensions below refers to the cube's dimensions,
     * not to anything in this item.
     */
    private fun CubeBuilder.initSliceScopeBuilder(sliceScopeBuilder: SliceScopeBuilder) {
        val slicesItem = slices
        sliceScopeBuilder.name = this@SliceScopeItem.name
        slicesItem.forEach {
            sliceScopeBuilder.slices.add(XDimensionFilterBuilder().apply {
                val dimensionBuilder = this@initSliceScopeBuilder.dimensions[it.name]
                // The name indexes are rebuilt for every slice, even when several slices share one
                // dimension.
                dimensionBuilder.members.buildNameIndexes()
                dimension = it.name
                // The order of the values is kept. For example, values ["x","y"] become two global
                // ID strings in that same order.
                members = it.values.map { m -> DimensionBuilder.getStandardMember(dimensionBuilder, m).globalID.toString() }.toTypedArray()
            })
        }
    }
}
