/*
 * JSON-mapped metadata for a piecewise expression that holds an ordered list of pairs and turns
 * them into a `PiecewiseExpressionUnitBuilder`.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilder
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView

public open class PiecewiseExpressionMetadataItem(name: String) : ExpressionMetadataItem(name) {
    @JsonProperty("piecewisePairs")
    private var _piecewisePairs: List<PiecewisePairMetadataItem>? = null;
    /**
     * When nothing was set or deserialized, the first read creates an empty list and stores it, so
     * later reads return that same list.
     */
    @get:JsonIgnore
    public var piecewisePairs:List<PiecewisePairMetadataItem> get() =
            _piecewisePairs ?: ArrayList<PiecewisePairMetadataItem>().apply {_piecewisePairs = this;};
    set(value) {_piecewisePairs = value;}
    
    /**
     * Converts each pair in list order and adds its builder, so pair order carries into the
     * builder.
     */
    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder {
        val expressionUnitBuilder = PiecewiseExpressionUnitBuilder();
        for (element in this.piecewisePairs) {
            expressionUnitBuilder.expressions.add(element.createBuilder(cubeBuilder));
        }
        
        return expressionUnitBuilder;
    }
    
    /**
     * No-argument form with an empty name.
     */
    public constructor(): this("") {
    }
}
