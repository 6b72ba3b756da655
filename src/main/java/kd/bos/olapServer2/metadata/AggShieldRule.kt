/*
 * Defines aggregation shield rules, each of which produces a masker for a given member. It also
 * defines three built-in rules, all with `xId` -1. `All` throws for any member. `None` hands every
 * member one shared masker built from an all-true bit set. `Other` asks the member's own dimension
 * for its masker.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.common.NotSupportedException

abstract class AggShieldRule(xId:Int, name:String) : NamedMetadata(xId, name) {
    companion object {
        const val NoneName = "none"
        const val OtherName = "other"
    }

    abstract fun createAggShieldMemberRule(member:Member): IAggShieldRuleMasker

    /**
     * This is a singleton, so every collection shares the same `All` instance.
     */
    object All : AggShieldRule(-1, "all") {
        override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
            throw NotSupportedException()
        }
    }

    class None(dimensions: DimensionCollection) : AggShieldRule(-1, NoneName) {
        /**
         * The mask has one bit per dimension, all set to true, and it is built once per rule
         * instance.
         */
        private val noneAggShieldRuleMasker = CachedAggShieldRuleMasker(this, ImmutableBitSet.createWithTrue(dimensions.count))

        override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
            return noneAggShieldRuleMasker
        }
    }

    /**
     * The masker comes from the member's dimension, so members of the same dimension may receive
     * the same masker.
     */
    class Other(private val dimensions: DimensionCollection) : AggShieldRule(-1, OtherName) {
        override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
            return member.dimension.getOtherAggShieldRuleMasker(this, dimensions.count)
        }
    }
}
