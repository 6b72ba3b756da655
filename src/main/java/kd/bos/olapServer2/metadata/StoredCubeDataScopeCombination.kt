package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.expressions.StoredUnit

/**
 * The cells where a piecewise expression stores its value: a key is inside when the first segment
 * that takes it (in priority order; a segment without scope takes every key) is a stored unit.
 */
class StoredCubeDataScopeCombination(private val expressions: List<PiecewisePair>) : CubeDataScope() {

    override val enabled: Boolean
        get() = true

    override fun test(key: IDimensionKeys): Boolean {
        for (pair in expressions) {
            val scope = pair.scope
            if (scope == null || scope.test(key)) {
                return pair.calcExpression is StoredUnit
            }
        }
        return false
    }

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        return expressions.any { it.scope?.containsMember(dimension, member) ?: false }
    }

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
        return expressions.any { it.scope?.containsAnyMember(dimension, members) ?: false }
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        return expressions.any { it.scope?.containsDimension(dimension) ?: false }
    }
}
