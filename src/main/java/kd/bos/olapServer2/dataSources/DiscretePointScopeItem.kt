/*
 * Describes a cube data scope as discrete points over named dimensions and encodes it as bytes.
 * createBuilder encodes this item's points into a new DiscretePointScopeBuilder. addBuilderPoint
 * and dropBuilderPoint first decode an existing byte array, then put or remove this item's points
 * and re-encode the result. Every path builds its MutableDiscretePointScope from the cube
 * builder's dimensions in the order given by the dimensions list, so existing bytes are read
 * against the current list.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.MutableDiscretePointScope
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.DiscretePointScopeBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class DiscretePointScopeItem(name: String) : CubeDataScopeItem(name) {

    @JsonProperty("dimensions")
    private var _dimensions: MutableList<String>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var dimensions: MutableList<String>
        get() = _dimensions ?: mutableListOf<String>().also { _dimensions = it }
        set(value) {
            this._dimensions = value
        }

    /**
     * Point strings in the form accepted by MutableDiscretePointScope.put and remove.
     */
    @JsonProperty("points")
    private var _points: MutableList<String>? = null

    @get:JsonIgnore
    @set:JsonIgnore
    var points: MutableList<String>
        get() = _points ?: mutableListOf<String>().also { _points = it }
        set(value) {
            this._points = value
        }

    constructor() : this("")

    override fun createBuilder(cubeBuilder: CubeBuilder): CubeDataScopeBuilder {
        val builder = DiscretePointScopeBuilder()
        this.initDiscretePointScopeBuilder(cubeBuilder, builder)
        return builder
    }

    private fun createMutableDiscretePointScope(dimensionNames: Array<String>, cubeBuilder: CubeBuilder): MutableDiscretePointScope<DimensionBuilder, MemberBuilder> {
        // Maps each name to the cube builder's dimension, keeping list order; the scope also
        // receives the cube's total dimension count and this item's name.
        val os = dimensionNames.map { cubeBuilder.dimensions[it] }.toTypedArray()
        val size = cubeBuilder.dimensions.size
        return MutableDiscretePointScope<DimensionBuilder, MemberBuilder>(os, size, name)
    }

    private fun initDiscretePointScopeBuilder(cubeBuilder: CubeBuilder, builder: DiscretePointScopeBuilder) {
        val dimensionNames = dimensions.toTypedArray()
        val pointScopeFilter = createMutableDiscretePointScope(dimensionNames, cubeBuilder)
        // Points are put one at a time in list order; repeated points are handled by put.
        points.forEach {
            pointScopeFilter.put(it)
        }
        // The builder keeps only these encoded bytes and the dimension names, not the raw point
        // strings.
        val zipPoints = pointScopeFilter.save()
        with(builder) {
            this.name = this@DiscretePointScopeItem.name
            this.dimensions = dimensionNames
            this.points = zipPoints
        }
    }

    /**
     * Decodes oldPoint, removes each listed point and returns newly saved bytes for the caller to
     * store.
     */
    internal fun dropBuilderPoint(cubeBuilder: CubeBuilder, oldPoint: ByteArray): ByteArray {
        val pointScopeFilter = initPointScopeFilter(cubeBuilder, oldPoint)
        points.forEach {
            pointScopeFilter.remove(it)
        }
        return pointScopeFilter.save()
    }

    private fun initPointScopeFilter(cubeBuilder: CubeBuilder, oldPoint: ByteArray): MutableDiscretePointScope<DimensionBuilder, MemberBuilder> {
        val dimensionNames = dimensions.toTypedArray()
        val pointScopeFilter = createMutableDiscretePointScope(dimensionNames, cubeBuilder)
        pointScopeFilter.read(oldPoint)
        return pointScopeFilter
    }

    /**
     * Same flow as dropBuilderPoint, but it puts the points, merging them into the decoded set.
     */
    internal fun addBuilderPoint(cubeBuilder: CubeBuilder, oldPoint: ByteArray): ByteArray {
        val pointScopeFilter = initPointScopeFilter(cubeBuilder, oldPoint)
        points.forEach {
            pointScopeFilter.put(it)
        }
        return pointScopeFilter.save()
    }

}
