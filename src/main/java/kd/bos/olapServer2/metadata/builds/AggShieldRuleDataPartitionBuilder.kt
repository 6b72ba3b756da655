/*
 * Builder that keeps a rule's name and list of past periods in its XObject and turns them into a
 * GroupAndMultiRule. Every constructor ends up in the XObject-taking constructor. The no-argument
 * and source-based constructors then call select. The source-based one copies the name and past
 * periods inside XObject.loading, using the source's xId.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore

import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.GroupAndMultiRule
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper

class AggShieldRuleDataPartitionBuilder : AggShieldRuleBuilder {

    @JsonIgnore
    constructor(name: String) : this() {
        this.name = name
    }

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(x: XObject) : super(x) {}
    constructor(source: GroupAndMultiRule) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this);
            name = source.name
            pastPeriods = source.pastPeriods
        }
    }

    // stored as a JSON array string
    var pastPeriods: Array<String>
        get() = JsonHelper.mapper.readValue(x.getValue(PAST_PERIODS_FIELD) as String, Array<String>::class.java)
        set(value) {
            // The whole array is rewritten each time. For example, an array of P1 and P2 is stored
            // as the text ["P1","P2"], and the getter parses it into a new array on every read.
            x.setValue(PAST_PERIODS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    override fun build(dimensions: DimensionCollection): AggShieldRule {
        // The period dimension is looked up by the fixed name Period and passed along with the
        // full collection; x.id becomes the rule's id.
        return GroupAndMultiRule(x.id, name, pastPeriods, dimensions.get("Period"), dimensions)
    }

    companion object {
        val PAST_PERIODS_FIELD: XField = XSystemFieldContainer.registerStringField("pastPeriods", 601)
    }
}
