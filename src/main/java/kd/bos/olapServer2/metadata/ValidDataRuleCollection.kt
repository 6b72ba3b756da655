/*
 * Combines a cube's valid-data rules into one dimension-key filter. Each rule becomes an OR over
 * its valid sets, and each set becomes an AND over its filter items. The rule filters are then
 * ANDed together, and the result is built once, on first access.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.AlwaysTrueDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.OrFilter

class ValidDataRuleCollection(elements: Array<ValidDataRule>, private val parentName: String) : ArrayMetadataCollection<ValidDataRule>(elements) {

    //版本标志

    var validDataRuleResourceVersion: Long = 0L

    override fun getParentName(): String = "Cube[$parentName]"

    // 所有规则的过滤条件之交; 没有规则时恒为真
    val validFilter: IDimensionKeysFilter by lazy {
        val validFilter = this.buildValidFilter()
        if (validFilter == null)
            AlwaysTrueDimensionKeysFilter
        else {
            // Only a filter built from rules is frozen; the shared always-true constant is
            // returned as it is.
            validFilter.freeze()
            validFilter
        }
    }


    private fun buildValidFilter(): AndFilter? {
        val resultFilter = AndFilter()
        forEach {
            val orFilter = OrFilter()
            // Any rule that is not a DefaultValidDataRule throws NotSupportedException, so the
            // first read of validFilter fails.
            val rule =if (it is DefaultValidDataRule) it else throw NotSupportedException()
            rule.validSets.forEach { t ->
                val andFilter = AndFilter()
                t.filterItems.forEach { andFilter.add(it.toDimensionFilter()) }
                orFilter.add(andFilter)
            }
            resultFilter.add(orFilter)
        }
        return if (resultFilter.size > 0) resultFilter else null
    }


}
