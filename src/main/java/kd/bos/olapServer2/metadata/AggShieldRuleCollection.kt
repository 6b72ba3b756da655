/*
 * Holds the aggregation shield rules of a cube: the three built-in rules come first, followed by
 * the supplied elements.
 */
package kd.bos.olapServer2.metadata

class AggShieldRuleCollection(elements: Array<AggShieldRule>, dimensions: DimensionCollection, private val parentName:String)
    : ArrayMetadataCollection<AggShieldRule>(createDefaultRules(dimensions) + elements) {

    companion object {
        private fun createDefaultRules(dimensions: DimensionCollection):Array<AggShieldRule> {
            return arrayOf<AggShieldRule>(AggShieldRule.All, AggShieldRule.None(dimensions), AggShieldRule.Other(dimensions))
        }
    }

    /**
     * Index 0 is always `All`, 1 is `None` and 2 is `Other`, because these are prepended. Supplied
     * rules start at index 3.
     */
    val all:AggShieldRule
        get() = get(0)

    val none:AggShieldRule
        get() = get(1)

    val other:AggShieldRule
        get() = get(2)

    override fun getParentName(): String {
        return "Cube[${this.parentName}]"
    }
}
