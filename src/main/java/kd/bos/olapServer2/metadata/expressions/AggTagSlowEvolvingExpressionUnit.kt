/*
 * Slow-evolving variant of the tag expression, in which factors and the bitmap are read through
 * the base on every access. Every member with dimension profiles counts as slow-evolving. When an
 * observed property changes, its new value is turned into a tag set and tested against the base
 * tag query. A match yields PLUS, and a failed match or a null tag set or query yields
 * NoConsolidationInAnyDimension. Unobserved properties keep the original operator.
 */
package kd.bos.olapServer2.metadata.expressions

import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.SlowEvolvingProfile
import kd.bos.olapServer2.metadata.TagDefinitionCollection

/*
  标记缓动维度表达单元。
*/
class AggTagSlowEvolvingExpressionUnit(
    xId: Int,
    target: Member,
    baseExpression: AggTagExpressionUnit,
    observedPropertyNames: String
) : SlowEvolvingExpressionUnit<AggTagExpressionUnit>(xId, target, baseExpression, observedPropertyNames) {


    override val factors: Collection<AggFactor>
        get() {
            return baseExpression.factors
        }

    override val factorBitmap: Collection<Member>
        get() {
            return baseExpression.factorBitmap
        }

    private val slowEvolvingProfilesMap: Map<Member, List<SlowEvolvingProfile>> by lazy {
        dimensionSlowEvolvingProfiles
    }

    override fun getSlowEvolvingMembers(): Iterator<Member> {
        return slowEvolvingProfilesMap.keys.iterator()
    }

    override fun getSlowEvolvingProfiles(member: Member): List<SlowEvolvingProfile> {
        // The !! throws for members that are not in the dimension profile map.
        return slowEvolvingProfilesMap[member]!!
    }

    override fun recheckFactor(
        factorMember: Member,
        originalOpt: AggOperators,
        propertyName: String,
        newValue: Any?
    ): AggOperators {
        if (isObservedPropertyName(propertyName)) {
            val query = baseExpression.tagNode
            val tagsSet = TagDefinitionCollection.toTagSet(newValue, factorMember.name)
            return if (tagsSet != null && query != null) {
                if (query.validate(tagsSet)) {
                    AggOperators.PLUS
                } else {
                    AggOperators.NoConsolidationInAnyDimension
                }
            } else {
                AggOperators.NoConsolidationInAnyDimension
            }
        }
        return originalOpt
    }

    override fun recheckFactor(
        factorMember: Member,
        originalOpt: AggOperators,
        changedValues: List<KeyValueEntry<String, *>>
    ): AggOperators {
        // Only the first observed entry decides. With entries p then q where both are observed,
        // the result comes from p alone and q is never checked.
        for (entry in changedValues) {
            val k = entry.key
            val v = entry.value
            if (isObservedPropertyName(k)) {
                return recheckFactor(factorMember, originalOpt, k, v)
            }
        }
        return originalOpt
    }
}
