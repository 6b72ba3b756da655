/*
 * Defines a black-list aggregation shield rule holding the dimensions named by its items, built
 * through buildBlackList, which rejects duplicate names and resolves the rest.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.tools.Res

class BlackList internal constructor(xId: Int, name: String, private val dimensions: DimensionCollection, shieldDimensions: ImmutableArray<Dimension>) : AggShieldRule(xId, name) {


    private var _cachedMasker: BlackListAggShieldRuleMasker? = null
    /**
     * The member is not used: the first call builds the masker and every later call returns that
     * same one.
     */
    override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
        return _cachedMasker ?: BlackListAggShieldRuleMasker(this, dimensions).apply {
            _cachedMasker = this
        }
    }

    val shieldDimensions: ImmutableArray<Dimension>

    init {
        this.shieldDimensions = shieldDimensions
    }

    companion object {
        fun buildBlackList(xId: Int, name: String, items: Array<String>, dimensions: DimensionCollection): BlackList {
            // For items ["A","A"] the set has size 1 against 2 items, so the rule exception is
            // raised.
            if (items.toSet().size != items.size) {
                throw Res.getRuntimeException(Res.aggShieldRuleException_1, items.contentToString())
            }

            val values = Array(items.size) { ind->
                dimensions[items[ind]]
            }
            return BlackList(xId, name, dimensions, ImmutableArray(values) )
        }
    }

}
