/*
 * Wraps a function-based aggregate expression so that its factors and operators can be reworked
 * when observed properties of slowly evolving members change. When the base expression uses
 * predefined factors, the slow-evolving members are narrowed to those factors whose profiles carry
 * an observed property. Otherwise they come from the dimension-wide profile map, and any that are
 * missing from the base bitmap are appended to the factors. recheckFactor binds the changed value,
 * or values, into a fresh DragonMemberBinding and lets the base expression recompute the operator.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.SlowEvolvingProfile

/*
  函数类(复合)缓动维度表达单元。
*/
class AggFunSlowEvolvingExpressionUnit(
    xId: Int,
    target: Member,
    baseExpression: AggFunExpressionUnit,
    observedPropertyNames: String
) :
    SlowEvolvingExpressionUnit<AggFunExpressionUnit>(xId, target, baseExpression, observedPropertyNames) {

    /**
     * This is computed once on first read, so later changes to the base factors or the profile map
     * are not reflected.
     */
    override val factors: Collection<AggFactor> by lazy {
        if (baseExpression.usingPredefinedFactors)
            baseExpression.predefinedFactors
        else {
            val baseFactors = baseExpression.factors
            val baseFactorBitmap = baseExpression.factorBitmap
            val res = ArrayList<AggFactor>()
            res.addAll(baseFactors)
            getSlowEvolvingMembers().forEach {
                // Example: base factors A and B with slow-evolving members B and C gives A, B, C,
                // where C is added with PLUS because its value may start counting.
                if (!baseFactorBitmap.contains(it)) // 敏感因子集合包含 不敏感因子集合 实施差集计算,
                {
                    res.add(AggFactor(it, AggOperators.PLUS))
                }
            }
            res
        }
    }

    // todo 性能优化， 在一个长度维度中,甚至一个事实表中,缓动成员仅有一小部分,使用位图索引时,可以只遍历敏感成员(数值可能会变化)
    private val slowEvolvingProfilesMap: Map<Member, List<SlowEvolvingProfile>> by lazy {
        val dimension = target.dimension
        // todo 性能优化, 对表达式树进行模式分析,尝试将静态子树表达式定位到最小表达式单元.
        if (baseExpression.usingPredefinedFactors) {
            // mapNotNull drops members that have no profile or no observed profile, and associate
            // keeps the last entry if a factor member repeats.
            baseExpression.predefinedFactors.asSequence().mapNotNull {
                val member = it.factor
                val sps = dimension.getSlowEvolvingProfiles(member)
                if (sps.isNullOrEmpty())
                    null
                else if (sps.size == 1) {
                    // A single profile is reused as the list when observed, which skips the filter
                    // copy.
                    if (isObservedPropertyName(sps[0].property)) KeyValueEntry(member, sps) else null
                } else {
                    val profiles = sps.filter { isObservedPropertyName(it.property) }
                    if (profiles.isEmpty()) null
                    else KeyValueEntry(member, profiles)
                }
            }.associate { it.key to it.value }

        } else {
            // Without predefined factors, every member that has dimension profiles is treated as
            // slow-evolving.
            dimensionSlowEvolvingProfiles
        }
    }

    override fun getSlowEvolvingMembers(): Iterator<Member> {
        return slowEvolvingProfilesMap.keys.iterator()
    }

    override fun getSlowEvolvingProfiles(member: Member): List<SlowEvolvingProfile> {
        // The !! throws for a member that is not a key here, so callers must pass members obtained
        // from getSlowEvolvingMembers.
        return slowEvolvingProfilesMap[member]!!
    }

    override fun recheckFactor(
        factorMember: Member,
        originalOpt: AggOperators,
        propertyName: String,
        newValue: Any?
    ): AggOperators {
        // A new binding per call keeps rechecks independent of each other.
        val ctx = DragonMemberBinding()
        ctx.reset(factorMember, propertyName, newValue)
        return baseExpression.calcAggOperators(ctx, originalOpt)
    }

    override fun recheckFactor(
        factorMember: Member,
        originalOpt: AggOperators,
        changedValues: List<KeyValueEntry<String, *>>
    ): AggOperators {
        val ctx = DragonMemberBinding()
        ctx.reset(factorMember, changedValues)
        return baseExpression.calcAggOperators(ctx, originalOpt)
    }
}
