/*
 * Holds the editable form of a discrete point scope inside an XObject. Dimension names are kept as
 * JSON text and points as a raw byte array. A builder is made empty for JSON deserialization or
 * copied from an existing DiscretePointScope, and build resolves the stored names against a
 * DimensionCollection to make a new DiscretePointScope. On output, points appear as a
 * PointsJsonProxy carrying name, dimension names and bytes; on input, they are taken as plain
 * bytes.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.DiscretePointScope
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class DiscretePointScopeBuilder : CubeDataScopeBuilder {
    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: DiscretePointScope) : this(XObject()) {
        val x: XObject = this.x
        // The copy assigns fields through the normal setters inside XObject.loading with the
        // source's xId, so dimension names are re-encoded to JSON here.
        XObject.loading(x, source.xId) {
            select(this)
            this.name = source.name
            this.dimensions = source.dimensions.map { it.name }.toTypedArray()
            this.points = source.points
        }
    }

    constructor(x: XObject) : super(x)

    var dimensions: Array<String>
        get() {
            // The names are parsed from the stored JSON text on every read, so each call returns a
            // fresh array and editing it does not change the stored field.
            val value = x.getValue(DIMENSIONS_FIELD) as String
            return JsonHelper.mapper.readValue(value, Array<String>::class.java)
        }
        set(value) {
            x.setValue(DIMENSIONS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    var points: ByteArray
        /**
         * Jackson skips this getter; the "points" output comes from getPointsJsonProxy instead,
         * while incoming "points" still goes to the setter.
         */
        @JsonIgnore get() = x.getValue(POINTS_FIELD) as ByteArray
        @JsonProperty("points")
        set(value) {
            x.setValue(POINTS_FIELD, value)
        }


    @JsonProperty("points")
    private fun getPointsJsonProxy(): PointsJsonProxy {
        return PointsJsonProxy(this.name, this.dimensions, this.points)
    }

    override fun build(dimensions: DimensionCollection): CubeDataScope {
        // A scope with no dimensions is refused before any lookup.
        if (this.dimensions.isEmpty()) throw Res.getNotSupportedException(Res.cubeDataScopeBuilderException_1, name)
        // For example, stored names ["A","B"] become an array of the Dimensions named A and B in
        // that order, passed with the collection's full count and the stored bytes.
        return DiscretePointScope(x.id, name, dimensions.count, Array(this.dimensions.size) { i -> dimensions[this.dimensions[i]] }, this.points)
    }

    companion object {
        /**
         * Both fields are registered once when the companion initializes and are shared by every
         * builder instance.
         */
        val DIMENSIONS_FIELD = XSystemFieldContainer.registerStringField("dimensions", 1301)
        val POINTS_FIELD = XSystemFieldContainer.registerByteArrayField("points", 1302)
    }
}
