package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * A masker whose mask does not depend on the key: the same bits serve aggregation and storage.
 */
class CachedAggShieldRuleMasker(val rule: AggShieldRule, private val mask: ImmutableBitSet) : IAggShieldRuleMasker {

    override fun getAggShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask

    override fun getStoredShieldRuleMask(key: IDimensionKeys): ImmutableBitSet = mask
}
