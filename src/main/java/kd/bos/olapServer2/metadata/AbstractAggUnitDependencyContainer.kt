/*
 * Expands the aggregate expressions of members into flat lists of factors, inlining every factor
 * whose member also has an aggregate unit. Each member's wrapper comes from the subclass's
 * `createWrapAggUnit` and is cached in a per-container map. Each wrapper in turn caches its
 * expanded expression, so each member is expanded at most once per container. An `expanding` flag
 * on the wrapper detects circular definitions while recursion is in progress. Factor lists longer
 * than 512 are converted into a column-based collection.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.AggFactorCollectionByColumn
import kd.bos.olapServer2.metadata.expressions.AggFunExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggStaticExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggTagExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnitV2
import kd.bos.olapServer2.metadata.expressions.SlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.expressions.StoredUnit
import kd.bos.olapServer2.tools.Res

internal abstract class AbstractAggUnitDependencyContainer<TWrap : IWrapAggUnit> {

    /**
     * Only non-null wrappers are stored here, so a member without a wrapper reaches
     * `createWrapAggUnit` again on every lookup.
     */
    private val _memberUnits = HashMap<Member, TWrap>()

    /**
     * Returning null marks the member as a leaf, and its factors are then kept unexpanded.
     */
    abstract fun createWrapAggUnit(member: Member): TWrap?

    private fun getWrapAggUnit(member: Member): TWrap? {
        var result = _memberUnits[member]
        if (result !== null) {
            return result
        }
        result = createWrapAggUnit(member)
        if (result !== null) {
            _memberUnits.put(member, result)
        }
        return result
    }

    /**
     * If `createWrapAggUnit` yields no wrapper, this throws a plain `RuntimeException`.
     */
    fun getExpandedUnit(member: Member): ExpressionUnit {
        val result = getWrapAggUnit(member)
            ?: throw RuntimeException("getWrapAggUnit($member) return null.")

        var wrappedAggUnit = result.expandedExpression
        if (wrappedAggUnit === null) {
            // The flag is still set only while this member is being expanded further up the call
            // stack. For example, if A = B + C and B = A - D, expanding A reaches A again and
            // throws here instead of recursing without end.
            if (result.expanding) {
                throw Res.getRuntimeException(Res.abstractAggUnitDependencyContainer_1, member.dimension.name, member.name)
            }

            // The `finally` block clears the flag even when expansion throws. In that case
            // `expandedExpression` stays null, and the next call retries the expansion.
            result.expanding = true
            wrappedAggUnit = try {
                val original = result.original
                // Both plain and function aggregate units come out as a flattened
                // `AggExpressionUnit`.
                if (original is AggExpressionUnit || original is AggFunExpressionUnit) {
                    expandedAggExpressionUnit(original)
                } else if (original is PiecewiseExpressionUnit) {
                    val expression = ArrayList<PiecewisePair>()
                    original.expressions.forEach { dealLambda(it, expression) }
                    // A V2 unit without a base expression falls back to a plain
                    // `PiecewiseExpressionUnit`; otherwise its base expression is flattened as
                    // well.
                    if (original is PiecewiseExpressionUnitV2) {
                        val baseExp = original.baseExpression
                        if (baseExp == null) {
                            PiecewiseExpressionUnit(original.xId, original.target, expression)
                        } else {
                            PiecewiseExpressionUnitV2(
                                original.xId, original.target,
                                expandedAggExpressionUnit(baseExp), expression
                            )
                        }
                    } else {
                        PiecewiseExpressionUnit(original.xId, original.target, expression)
                    }
                } else if (original is SlowEvolvingExpressionUnit<*> || original is AggTagExpressionUnit) {
                    original
                } else {
                    throw Res.getNotSupportedException(Res.abstractAggUnitDependencyContainer_2)
                }
            } finally {
                result.expanding = false
            }

            result.expandedExpression = wrappedAggUnit
        }
        // This is non-null at this point, because it was either already cached or has just been
        // assigned.
        return wrappedAggUnit!!
    }

    private fun expandedAggExpressionUnit(original: ExpressionUnit): AggExpressionUnit {
        val list = ArrayList<AggFactor>()
        execExpandedFactors(original.factors, list)
        return AggExpressionUnit(original.target, optimize(list, original.target.dimension.members))
    }

    /**
     * A static aggregate lambda is flattened and rebuilt with all of the pair's other properties
     * copied over. A stored unit is passed through as it is, and any other lambda type throws.
     */
    private fun dealLambda(source: PiecewisePair, expression: MutableList<PiecewisePair>) {
        val lambda = source.calcExpression
        if (lambda is AggStaticExpressionUnit) {
            val factors = lambda.factors
            val list = ArrayList<AggFactor>()
            execExpandedFactors(factors, list)
            expression.add(
                PiecewisePair(
                    source.xId, source.name, source.priority, source.scope, source.scopeType,
                    AggExpressionUnit(lambda.target, optimize(list, lambda.target.dimension.members))
                )
            )
        } else if (lambda is StoredUnit) {
            expression.add(source)
        } else {
            throw NotSupportedException("the expression of piecewisePair is not AggExpressionUnit or StoredUnit")
        }
    }

    /**
     * Factors marked no-consolidation are dropped, factors without a wrapper are copied as they
     * are, and the rest are replaced by their expanded factors. Under SUBTRACT each child's sign
     * is flipped. For example, if X = A - B and B = C + D - E, X becomes A - C - D + E.
     */
    private fun execExpandedFactors(factors: Iterable<AggFactor>, list: MutableList<AggFactor>) {
        factors.forEach { factor ->
            if (factor.operator.isNoConsolidation) {
                return@forEach
            }

            // This lookup also caches any wrapper it creates, so the `getExpandedUnit` call below
            // finds it without calling `createWrapAggUnit` again.
            val factorToTarget = getWrapAggUnit(factor.factor)
            if (factorToTarget === null) {
                list.add(factor)
            } else {
                val fu = getExpandedUnit(factor.factor)
                when (factor.operator) {
                    AggOperators.PLUS -> {
                        list.addAll(fu.factors)
                    }
                    AggOperators.SUBTRACT -> {
                        fu.factors.forEach { childFactor ->
                            val childOperator = when (childFactor.operator) {
                                AggOperators.PLUS -> AggOperators.SUBTRACT
                                AggOperators.SUBTRACT -> AggOperators.PLUS
                                else -> throw Res.getNotSupportedException(
                                    Res.multiDimensionAggComputingUnitException_2,
                                    childFactor.operator.code
                                )
                            }
                            // The child's `xId`, member and `id` are kept, and only the operator
                            // is inverted.
                            list.add(AggFactor(childFactor.xId, childFactor.factor, childFactor.id, childOperator))
                        }
                    }
                    else -> throw NotSupportedException(
                        "not supported factor(${factor.factor.name})'s operator(${factor.operator})."
                    )
                }
            }
        }
    }

    /**
     * At 513 or more factors they are written into an `AggFactorCollectionByColumn` and flushed
     * before it is returned. At 512 or fewer the list itself is returned.
     */
    private fun optimize(list: List<AggFactor>, targetMembers: MemberCollection): Collection<AggFactor> {
        return if (list.size > 512) {
            val column = AggFactorCollectionByColumn(targetMembers)
            val w = column.createWriter()
            list.forEach { w.add(it) }
            w.flush()
            column
        } else {
            list
        }
    }
}
