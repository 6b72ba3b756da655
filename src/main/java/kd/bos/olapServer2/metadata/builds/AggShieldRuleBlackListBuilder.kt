/*
 * Builds a blacklist shielding rule from a rule name and the names of the dimensions to shield,
 * both kept in its XObject. The copy constructor takes the shielded dimension names from a built
 * BlackList. build refuses an empty list and passes the name, items and dimensions to
 * BlackList.buildBlackList.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.BlackList
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class AggShieldRuleBlackListBuilder(x:XObject) : AggShieldRuleBuilder(x){
    @JsonCreator
    internal constructor() : this(XObject()) {
        AggShieldRuleBuilder.select(this)
    }
    /**
     * Runs the JsonCreator constructor first, so the type is stamped before the name is set.
     */
    @JsonIgnore
    internal constructor(name:String) : this() {
        this.name = name
    }
    internal constructor(source: BlackList) : this(XObject()) {
        XObject.loading(x, source.xId) {
            AggShieldRuleBuilder.select(this)
            name = source.name
            items = source.shieldDimensions.map{it.name}.toTypedArray()
        }
    }

    companion object {
        val ITEMS_FIELD = XSystemFieldContainer.registerStringField("items", 401)
    }

    // stored as a JSON array string
    var items:Array<String>
        get() = (x.getValue(ITEMS_FIELD) as String).let {
            // Each read parses the stored JSON into a new array; for example, the stored text
            // ["Account","Period"] yields a two-element array. Changing its elements leaves the
            // field unchanged until items is assigned again.
            JsonHelper.mapper.readValue(it, Array<String>::class.java)
        }
        set(value) {x.setValue(ITEMS_FIELD, JsonHelper.mapper.writeValueAsString(value)) }

    override fun build(dimensions: DimensionCollection) : AggShieldRule {
        // A rule with no dimensions raises an exception naming the rule, so build never returns an
        // empty blacklist.
        if(items.isEmpty())
            throw Res.getNotSupportedException(Res.aggShieldRuleBlackListBuilderException_1, name)
        return BlackList.buildBlackList(x.id, name, items, dimensions)
    }

}
