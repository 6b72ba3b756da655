/*
 * Derives the aggregation factors of a target member by running operatorFun on each source factor.
 * Source factors are the predefined factors or every stored member of the target's dimension with
 * PLUS. The result is computed once under the object's lock and then cached. When every kept
 * operator is PLUS, only the member set is stored, and factors is served as a bitmap-backed view
 * of it; otherwise an explicit factor list is cached too. Evaluation failures are rethrown as a
 * runtime exception naming the target and the expression.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

class AggFunExpressionUnit(
    xId: Int,
    target: Member,
    aggOperatorExpression: String,
    usingPredefinedFactors: Boolean,
    predefinedFactors: Collection<AggFactor>,
    private val operatorFun: (DragonMemberBinding) -> Any?
) : AggStaticExpressionUnit(xId, target) {
    val aggOperatorExpression: String

    val predefinedFactors: Collection<AggFactor>

    private var _factors: Collection<AggFactor>? = null

    @Volatile
    private var _factorBitmap: Collection<Member>? = null

    val usingPredefinedFactors: Boolean

    /**
     * Uses the cached list if there is one, else a bitmap view of the cached member set (the
     * all-PLUS case), and computes only when neither exists.
     */
    override val factors: Collection<AggFactor>
        get() {
            var factorBitmap: Collection<Member>? = _factorBitmap
            var factors: Collection<AggFactor>? = _factors
            if (factors == null) {
                factors = if (factorBitmap == null) {
                    createFactors().first
                } else {
                    AggFactorCollectionByBitmap(factorBitmap)
                }
            }
            return factors
        }

    override val factorBitmap: Collection<Member>
        get() {
            var factorBitmap: Collection<Member>? = _factorBitmap
            if (factorBitmap == null) {
                factorBitmap = createFactors().second
            }
            return factorBitmap
        }

    private fun createFactors(): Pair<Collection<AggFactor>, Collection<Member>> {
        try {
            // Re-reads the cache under the lock so that concurrent first callers compute the
            // factors only once.
            synchronized(this) {
                var factor = _factorBitmap
                if (factor == null) {
                    return createFactorsCore()
                } else {
                    val factors = _factors
                    if (factors == null) {
                        return AggFactorCollectionByBitmap(factor) to factor
                    } else {
                        return factors to factor
                    }
                }
            }

        } catch (e: Throwable) {
            throw Res.getRuntimeException(Res.aggFunExpressionUnit_1, e, target.name, aggOperatorExpression)
        }

    }

    private fun createFactorsCore(): Pair<Collection<AggFactor>, Collection<Member>> {
        val factors = ArrayList<AggFactor>()
        val fb = DimensionFilter(target.dimension)
        var isAllOperatorsPlus = true
        val ctx = DragonMemberBinding()
        for (sourceFactor in sourceFactors) {
            ctx.reset(sourceFactor.factor)
            val opt = calcAggOperators(ctx, sourceFactor.operator)

            if (opt.isNoConsolidation) {
                continue
            }
            // Example: for sources A, B, C and D, A gives PLUS and B gives null, so B is skipped;
            // C gives a non-PLUS operator X, which yields [A PLUS, C X]; D gives PLUS and appends
            // D PLUS; fb then holds A, C and D.
            if (isAllOperatorsPlus) {
                if (opt != AggOperators.PLUS) {
                    // first non-PLUS operator: list the members collected so far explicitly
                    isAllOperatorsPlus = false
                    fb.members.forEach { m -> factors.add(AggFactor(m, AggOperators.PLUS)) }
                    factors.add(AggFactor(sourceFactor.factor, opt))
                }
            } else {
                factors.add(AggFactor(sourceFactor.factor, opt))
            }
            fb.members.add(sourceFactor.factor)
        }
        fb.freeze()

        // With only PLUS operators the member set alone describes the factors, so no list is kept
        // and _factors stays null.
        if (isAllOperatorsPlus) {
            _factors = null
            _factorBitmap = fb.members
            return AggFactorCollectionByBitmap(fb.members) to fb.members
        } else {
            _factors = factors
            _factorBitmap = fb.members
            return factors to fb.members
        }
    }

    /**
     * Maps operatorFun's result: null or false drop the member from this dimension, true keeps the
     * source factor's operator, a string is parsed, and any other type is rejected.
     */
    internal fun calcAggOperators(ctx: DragonMemberBinding, originalOpt: AggOperators): AggOperators {
        val result = operatorFun(ctx)
        return if (result == null) {
            AggOperators.NoConsolidationInCurrentDimension
        } else if (result is Boolean) {
            if (result) {
                originalOpt
            } else {
                AggOperators.NoConsolidationInCurrentDimension
            }
        } else if (result is String) {
            stringToAggOperators(result)
        } else {
            throw Res.getNotSupportedException(Res.aggComputingUnitException_1, result)
        }
    }


    /**
     * Evaluated lazily on each access; without predefined factors, only Stored members of the
     * target's dimension take part, each with PLUS.
     */
    private val sourceFactors: Sequence<AggFactor>
        get() = if (usingPredefinedFactors) {
            predefinedFactors.asSequence()
        } else {
            target.dimension.members.asSequence().filter { m -> m.storageType == MemberStorageTypes.Stored }.map { m ->
                AggFactor(m, AggOperators.PLUS)
            }
        }

    private fun stringToAggOperators(result: String): AggOperators {
        // An empty string means no consolidation; otherwise exactly one character is allowed, and
        // the operator it maps to must support dynamic calculation.
        return if (result.isNotEmpty()) {
            if (result.length != 1) {
                throw Res.getNotSupportedException(Res.aggComputingUnitException_1, result)
            }
            val op = AggOperators.getOperator(result[0])
            if (!op.isDynamicCalcSupportedType) {
                throw Res.getNotSupportedException(Res.aggComputingUnitException_1, result)
            } else {
                op
            }
        } else {
            AggOperators.NoConsolidationInCurrentDimension
        }
    }

    init {
        this.aggOperatorExpression = aggOperatorExpression
        this.usingPredefinedFactors = usingPredefinedFactors
        this.predefinedFactors = predefinedFactors
    }
}
