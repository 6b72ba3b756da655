/*
 * Describes an aggregation expression whose factors are stored as AggFactorMetadataItem entries
 * and turned into an AggExpressionUnitBuilder for cube building.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.metadata.builds.AggExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.AggFactorBuilder
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView

class AggExpressionMetadataItem(
    name: String,
) : ExpressionMetadataItem(name) {
    constructor() : this("")

    /**
     * Jackson reads and writes the backing field under "factors"; this accessor creates an empty
     * list on first read and stores it so later adds persist.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var factors: MutableList<AggFactorMetadataItem>
        get() = _factors ?: ArrayList<AggFactorMetadataItem>().also {
            _factors = it
        }
        set(value) {
            _factors = value
        }

    @JsonProperty("factors")
    private var _factors: MutableList<AggFactorMetadataItem>? = null

    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder {
        val builder = AggExpressionUnitBuilder()
        // Each factor becomes its own AggFactorBuilder, kept in list order.
        factors.forEach { builder.factors.add(it.createBuilder()) }
        return builder
    }
}
