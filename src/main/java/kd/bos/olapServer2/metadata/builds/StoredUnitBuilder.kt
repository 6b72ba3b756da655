/*
 * Builds the expression unit that refers to a stored value: it wraps an XObject and, when built,
 * yields a StoredUnit that holds the object's id and the target member.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator

import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.StoredUnit
import kd.bos.olapServer2.metadata.xObjectStorages.XObject

/**
 * Leaf unit with no child units.
 */
class StoredUnitBuilder(x: XObject) : ExpressionUnitBuilder(x) {
    /**
     * 加载用的空构造函数
     */
    @JsonCreator
    constructor() : this(XObject()) {
        // Passes the new instance to select so that its empty XObject is prepared.
        select(this)
    }

    constructor(source: StoredUnit) : this(XObject()) {
        // Loads under the source's xId, so the builder reuses the id of the StoredUnit it copies.
        XObject.loading(x, source.xId) {
            select(this)
        }
    }

    override fun visit(walker: ExpressionUnitBuilderWalker) {
        // Null is passed because this unit has no child to walk.
        walker.visit(this, null)
    }

    override fun build(
        target: Member, dimensions: DimensionCollection, cubeDataScopes: CubeDataScopeCollection
    ): ExpressionUnit {
        // Dimensions and data scopes are not needed; the result depends only on the object id and
        // the target.
        return StoredUnit(this.x.id, target)
    }
}
