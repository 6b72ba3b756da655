/*
 * Holds one piece of a piecewise calculation: its priority, an optional data scope with its scope
 * type, and the expression evaluated for that piece.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.metadata.builds.CubeDataScopeType
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

class PiecewisePair: AbstractMetadata {

    val name: String
    val priority: Int
    val scope: CubeDataScope?
    val scopeType: CubeDataScopeType
    val calcExpression: ExpressionUnit

    /**
     * Creates an unnamed pair by passing -1 as xId and an empty name to the full constructor.
     */
    constructor(priority: Int, scope: CubeDataScope?, scopeType: CubeDataScopeType, calcExpression: ExpressionUnit):
    this(-1, "", priority, scope, scopeType, calcExpression) {
    }

    constructor(xId: Int, name: String, priority: Int, scope: CubeDataScope?, scopeType: CubeDataScopeType, calcExpression: ExpressionUnit):
    super(xId) {
        this.name = name
        this.scope = scope
        this.priority = priority
        this.scopeType = scopeType
        this.calcExpression = calcExpression
    }
}
