/*
 * Filters dimension-key combinations through a bitmap with one bit per dimension. Each match
 * starts from a copy of init and sets the bit of every dimension whose member passes that
 * dimension's aggregate-member filter. It then ANDs in the shield-rule masks and clears flagged
 * expression-rule dimensions whose original member is not calculated for the key. A key matches
 * only when no bit remains set. resultCache is reused by every call, so one instance must not run
 * match concurrently. clone returns a separate instance or a constant filter.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.DimensionCollection

class StoredFilter(private val dims:DimensionCollection,
                   private val init:MutableBitSet,
                   private val isAggMemberFilters: Array<IsAggMemberFilterPair>,
                   private val hasSomeAggShieldRuleDimensions:IntArray,
                   private val hasSomeExpressionRuleDimensions:IntArray
                   ) : IDimensionKeysFilter {
    data class IsAggMemberFilterPair(val dimensionPosition:Int, val isAggMemberFilter:INumberSetFilter)


    /**
     * Precomputed so that clone can choose a constant filter without rescanning.
     */
    val isExpressionRuleEmpty = hasSomeExpressionRuleDimensions.isEmpty()

    //每次匹配复用的结果位图
    private val resultCache = MutableBitSet.create(init.size)

    override fun match(key: IDimensionKeys): Boolean {
        resultCache.copyFrom(init)
        isAggMemberFilters.forEach {
            val (dimPosition,isAggNodeFilter)=it
            if(isAggNodeFilter.match(key.get(dimPosition))){
                resultCache.setTrue(dimPosition)
            }
        }

        /**
         * No dimension is flagged, and the later steps only AND or clear bits, so the key matches
         * without evaluating any rules.
         */
        if(resultCache.isEmpty) {
            return true
        }

        hasSomeAggShieldRuleDimensions.forEach { dimPosition->
            val dimension = dims.get(dimPosition)
            val memberPosition = key.get(dimPosition)

            if(dimension.isDefinedAggShieldRule(memberPosition)){

                val masker = dimension.members.get(memberPosition).aggShieldRuleMasker
                if(masker!=null){
                    val memberStoredShieldRuleMask = masker.getStoredShieldRuleMask(key)
                    resultCache.and(memberStoredShieldRuleMask)
                }
            }
        }
        hasSomeExpressionRuleDimensions.forEach { dimPosition ->
            val dimension = dims.get(dimPosition)
            val memberPosition = key.get(dimPosition)

            // Only dimensions still flagged after the shield masks are checked. require throws if
            // a member with an expression rule has no original member.
            if(resultCache.get(dimPosition) && dimension.isDefinedExpressionRule(memberPosition)){
                val original =  dimension.members.get(memberPosition).tryGetOriginal()
                require(original != null)

                if(!original.isCalculated(key))
                    resultCache.setFalse(dimPosition)
            }
        }
        return resultCache.isEmpty
    }

    fun clone(): IDimensionKeysFilter {
        // With no aggregate-member filters, the result depends only on init and the rules. An
        // empty init always matches, and a non-empty init with no rules to clear it never matches.
        // Every other case gets a new StoredFilter with its own resultCache that shares the other
        // arrays.
        return if(isAggMemberFilters.isEmpty()) {
            if(init.isEmpty)
                AlwaysTrueDimensionKeysFilter
            else {
                if(hasSomeAggShieldRuleDimensions.isEmpty() && isExpressionRuleEmpty)
                    AlwaysFalseDimensionKeysFilter
                else
                    StoredFilter(dims, init, isAggMemberFilters, hasSomeAggShieldRuleDimensions,hasSomeExpressionRuleDimensions)
            }
        } else{
            StoredFilter(dims, init, isAggMemberFilters, hasSomeAggShieldRuleDimensions,hasSomeExpressionRuleDimensions)
        }
    }

    fun reverse(): NotStoredFilter {
        return NotStoredFilter(this)
    }

}
