/*
 * Turns a date-keyed slowly evolving set definition into a DateValueSlowEvolvingSetBuilder. It
 * copies the date model and stores the initial value together with the (lowerLimit, value) pairs
 * as a single JSON string.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.builds.DateValueSlowEvolvingSetBuilder
import kd.bos.olapServer2.metadata.builds.SlowEvolvingSetBuilder
import kd.bos.olapServer2.metadata.expressions.DateValueSlowEvolvingPair
import kd.bos.olapServer2.metadata.expressions.DateValueSlowEvolvingPairList
import kd.bos.olapServer2.tools.JsonHelper

class DateValueSlowEvolvingSetMetadataItem
    : SlowEvolvingSetMetadataItem() {
    var dateModel: String = ""
    var initValue: Any? = null
    val items = mutableListOf<DateValueSlowEvolvingPairMetadataItem>()

    override fun createOrUpdate(oldBuilder: SlowEvolvingSetBuilder?): SlowEvolvingSetBuilder {
        // An old builder of the right type is updated in place; null or any other builder type is
        // replaced by a fresh one.
        val result = when (oldBuilder) {
            is DateValueSlowEvolvingSetBuilder -> oldBuilder
            else -> DateValueSlowEvolvingSetBuilder()
        }
        result.dateModel = dateModel
        val pairs = items.map { DateValueSlowEvolvingPair(it.lowerLimit, it.value) }.toTypedArray()
        val runtimeProfile = DateValueSlowEvolvingPairList(initValue, pairs)
        // The whole pair list, initial value included, is serialized with the shared Jackson
        // mapper rather than being kept as objects.
        val json = JsonHelper.mapper.writeValueAsString(runtimeProfile)
        result.itemsJson = json
        return result
    }
}
