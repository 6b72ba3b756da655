package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * The masks an agg shield rule gives a member for one key: one bit per dimension position, a false
 * bit shields aggregation (or storage) along that dimension.
 */
interface IAggShieldRuleMasker {
    fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet

    fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet
}
