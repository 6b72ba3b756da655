package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * Clears the bits of the black list's shield dimensions and keeps every other dimension, whatever
 * the key.
 */
class BlackListAggShieldRuleMasker(val rule: BlackList, dimensions: DimensionCollection) : IAggShieldRuleMasker {

    private val mask: ImmutableBitSet = ImmutableBitSet.createWithFalse(
        dimensions.count,
        *IntArray(rule.shieldDimensions.count) { rule.shieldDimensions[it].position })

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask
}
