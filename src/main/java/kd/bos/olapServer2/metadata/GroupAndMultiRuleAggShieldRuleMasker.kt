package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The mask is chosen by the key's member in the group-by dimension: aggBitSets and storedBitSets
 * are indexed by that member's position.
 */
class GroupAndMultiRuleAggShieldRuleMasker(
    val rule: GroupAndMultiRule,
    private val groupByDimensionPosition: Int,
    private val aggBitSets: Array<ImmutableBitSet>,
    private val storedBitSets: Array<ImmutableBitSet>
) : IAggShieldRuleMasker {

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return aggBitSets[key[groupByDimensionPosition]]
    }

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet {
        return storedBitSets[key[groupByDimensionPosition]]
    }
}
