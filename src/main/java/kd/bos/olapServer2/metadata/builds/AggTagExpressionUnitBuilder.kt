/*
 * Expression-unit builder that stores a single tags string in its XObject and builds an
 * AggTagExpressionUnit from it. The unit takes the XObject id, the target member and the tags.
 * Copying from an existing unit happens inside XObject.loading with that unit's xId. The builder
 * has no child units, so a walker visits only this node.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.AggTagExpressionUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class AggTagExpressionUnitBuilder : ExpressionUnitBuilder {

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(x: XObject) : super(x) {}

    constructor(source: AggTagExpressionUnit) : this(XObject()) {
        // The tags are written inside the loading block with the source's xId, after select has
        // run on this builder.
        XObject.loading(x, source.xId) {
            select(this);
            tags = source.tags
        }
    }

    var tags: String
        get() = x.getValue(TAGS_FIELD) as String
        set(value) = x.setValue(TAGS_FIELD, value)

    override fun build(target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection): AggTagExpressionUnit {
        // The dimensions and data scopes are not used; the unit depends only on the target and the
        // stored tags.
        val tags = this.tags
        return AggTagExpressionUnit(x.id, target, tags)
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // Leaf node: the walker is called once with null as its second argument, and there is
        // nothing to descend into.
        walker.visit(this, null)
    }

    /**
     * For example, tags A,B prints as tags:A,B.
     */
    override fun toString() = "tags:$tags"

    companion object {
        /**
         * Registered as a not-null string field, which matches the non-null String cast in the
         * getter.
         */
        val TAGS_FIELD: XField = XSystemFieldContainer.registerNotNullStringField("tags", 1751);
    }
}
