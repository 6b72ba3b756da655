/*
 * Computes, for a dimension key, a bitset sized to the dimension count by AND-ing together the
 * shield-rule masks of the members found at each dimension position listed in ruleScanner,
 * starting from all bits set. The result lives in one reused buffer that each getAggMask call
 * overwrites. clone gives an instance with its own buffers over the same dims and ruleScanner.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IImmutableBitSet
import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.DimensionCollection

internal class AggShieldRuleMasker(
    private val dims: DimensionCollection,
    private val ruleScanner: IntArray) {

    val isRuleScannerEmpty: Boolean
        get() = this.alwaysTrueResult != null

    private val initCache: MutableBitSet

    private val resultCache: MutableBitSet

    private val alwaysTrueResult: IImmutableBitSet?

    fun clone(): AggShieldRuleMasker {
        return AggShieldRuleMasker(this.dims, this.ruleScanner)
    }

    init {
        this.initCache = MutableBitSet.create(dims.count, true)
        this.resultCache = MutableBitSet.create(dims.count, true)
        this.alwaysTrueResult = if (ruleScanner.isEmpty()) ImmutableBitSet.createAlwaysTrue(dims.count) else null
    }

    fun getAggMask(key: IDimensionKeys): IImmutableBitSet {
        // With an empty ruleScanner, the shared all-true set is returned and no buffer is touched.
        this.alwaysTrueResult?.let { return it }

        val result = this.resultCache
        result.copyFrom(this.initCache)
        for (dimPosition in this.ruleScanner) {
            val dimension = this.dims[dimPosition]
            val memberPosition = key[dimPosition]
            if (!dimension.isDefinedAggShieldRule(memberPosition)) continue

            val masker = dimension.members[memberPosition].aggShieldRuleMasker ?: continue
            result.and(masker.getAggShieldRuleMask(key))
        }
        return result
    }
}
