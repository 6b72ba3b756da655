/*
 * Piecewise expression metadata that also carries an optional base expression and builds a
 * `PiecewiseExpressionUnitBuilderV2` holding both the base and the pairs.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.PiecewiseExpressionUnitBuilderV2
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView

public class PiecewiseExpressionMetadataItemV2(name: String) : PiecewiseExpressionMetadataItem(name) {
    @JsonProperty("baseExpression")
    public var baseExpression: ExpressionMetadataItem? = null;
    
    /**
     * Repeats the pair loop instead of calling the parent method, because that method creates the
     * other builder type.
     */
    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder {
        val expressionUnitBuilder = PiecewiseExpressionUnitBuilderV2();
        val baseExpression = this.baseExpression;
        // A missing base expression leaves the builder's base null.
        expressionUnitBuilder.baseExpression = baseExpression?.createBuilder(cubeBuilder);
        for (element in this.piecewisePairs) {
            expressionUnitBuilder.expressions.add(element.createBuilder(cubeBuilder));
        }
        
        return expressionUnitBuilder;
    }
    
    public constructor(): this("") {
    }
}
