/*
 * Metadata for one piece of a piecewise expression: a calculation expression, an optional private
 * scope, an optional scope name and a priority, all turned into a `PiecewisePairBuilder`.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.PiecewisePairBuilder

public class PiecewisePairMetadataItem : MetadataItem {
    @JsonProperty("calcExpression")
    private var _calcExpression: ExpressionMetadataItem? = null;
    /**
     * When unset, each read returns a new `StoredExpressionMetadataItem`, which is not stored in
     * the backing field.
     */
    @get:JsonIgnore
    public var calcExpression:ExpressionMetadataItem get() = _calcExpression ?: StoredExpressionMetadataItem();
    set(value) {_calcExpression = value;}
    @JsonProperty("scope")
    public var scope: CubeDataScopeItem? = null;
    @JsonProperty("referenceScopeName")
    public var referenceScopeName: String? = null;
    /**
     * Stays -1 unless set.
     */
    @JsonProperty("priority")
    public var priority:Int = -1;
    
    /**
     * The scope name becomes `globalRange` and the scope's own builder becomes `privateRange`. A
     * null scope leaves `privateRange` null.
     */
    fun createBuilder(cubeBuilder: CubeBuilder): PiecewisePairBuilder {
        val builder = PiecewisePairBuilder();
        builder.name = this.name;
        builder.calcExpression = this.calcExpression.createBuilder(cubeBuilder);
        builder.globalRange = this.referenceScopeName;
        builder.privateRange = scope?.createBuilder(cubeBuilder);
        builder.priority = this.priority;
        return builder;
    }
    
    public constructor(): this("") {
    }
    
    /**
     * Jackson creates instances from the `name` property.
     */
    @JsonCreator()
    public constructor(@JsonProperty("name") name: String): super(name) {
    }
}
