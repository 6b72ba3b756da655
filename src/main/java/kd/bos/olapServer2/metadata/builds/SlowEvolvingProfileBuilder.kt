/*
 * A builder view over an XObject for a slow-evolving profile. It holds a member name, a property
 * and a nested slow-evolving set, and that set is stored as a child XObject. The copy constructor
 * writes all three inside XObject.loading keyed by the source's xId. build turns the stored values
 * into a SlowEvolvingProfile and builds the nested set along the way.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import kd.bos.olapServer2.metadata.SlowEvolvingProfile
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer

class SlowEvolvingProfileBuilder(
        @field:JsonIgnore
        override val x: XObject
) : IXObjectView {
    @JsonCreator
    constructor() : this(XObject())

    @JsonIgnore
    constructor(source: SlowEvolvingProfile) : this() {
        XObject.loading(x, source.xId) {
            memberName = source.memberName
            property = source.property
            slowEvolvingSet = SlowEvolvingSetBuilder.from(source.slowEvolvingSet)
        }
    }

    var memberName: String
        get() {
            return x.getValue(MEMBER_NAME_FIELD) as String
        }
        set(value) {
            x.setValue(MEMBER_NAME_FIELD, value)
        }

    var property: String
        get() {
            return x.getValue(PROPERTY_FIELD) as String
        }
        set(value) {
            x.setValue(PROPERTY_FIELD, value)
        }

    var slowEvolvingSet: SlowEvolvingSetBuilder?
        get() {
            // The child XObject is wrapped through SlowEvolvingSetBuilder.select, and an absent
            // field is passed in as null.
            return SlowEvolvingSetBuilder.select(x.getValueWithNull(SLOW_EVOLVING_SET_FIELD) as XObject?)
        }
        set(value) {
            x.setValue(SLOW_EVOLVING_SET_FIELD, SlowEvolvingSetBuilder.select(value))
        }

    fun build(): SlowEvolvingProfile {
        // A missing set makes build fail with a NullPointerException instead of producing a
        // profile without a set.
        val set = slowEvolvingSet ?: throw NullPointerException("slowEvolvingSet cannot be null")
        // The profile takes its id from this XObject.
        return SlowEvolvingProfile(x.id, memberName, property, set.build())
    }

    companion object {

        val MEMBER_NAME_FIELD = XSystemFieldContainer.registerNotNullStringField("memberName", 1901)
        val PROPERTY_FIELD = XSystemFieldContainer.registerNotNullStringField("property", 1902)
        val SLOW_EVOLVING_SET_FIELD = XSystemFieldContainer.registerXObjectField("slowEvolvingSet", 1903)
    }
}
