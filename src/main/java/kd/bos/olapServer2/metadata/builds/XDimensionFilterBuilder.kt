/*
 * Keeps a dimension filter as fields of an XObject: the dimension by name and the members as a
 * JSON string holding an array of global ID strings. The constructor that takes a built
 * XDimensionFilter fills those fields. build reverses the process by resolving the name and each
 * ID against a DimensionCollection. Jackson reads members through the annotated setter and writes
 * them through getMembersProxy.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.UUID
import kd.bos.olapServer2.dataSources.XDimensionFilter
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.JsonHelper

class XDimensionFilterBuilder : IXObjectView {
    @JsonIgnore
    override val x: XObject
    @JsonCreator
    constructor():this(XObject())
    /**
     * Wraps the given XObject as is, so every property read and write goes straight to that
     * object's fields.
     */
    internal constructor(x: XObject) {
        this.x = x
    }

    constructor(source: XDimensionFilter){
        x = XObject()
        // Fields are assigned inside XObject.loading, which receives the source's xId; members are
        // saved by global ID, not by name.
        XObject.loading(x, source.xId) {
            dimension = source.dimension.name
            members = source.members.map { m -> m.globalID.toString() }.toTypedArray()
        }
    }

    companion object {
        val DIMENSION_FIELD = XSystemFieldContainer.registerNotNullStringField("dimension", 1101)
        val MEMBERS_FIELD = XSystemFieldContainer.registerNotNullStringField("members", 1102)
    }
    var dimension: String
        get() = x.getValue(DIMENSION_FIELD) as String
        set(value) {
            x.setValue(DIMENSION_FIELD, value)
        }
    /**
     * The whole array is one JSON string, so each get parses a fresh array. Changing an element of
     * the returned array is not stored; only assigning the property writes back.
     */
    @get:JsonIgnore
    var members: Array<String>
        get() {
            return JsonHelper.mapper.readValue<Array<String>>(x.getValue(MEMBERS_FIELD) as String, Array<String>::class.java)
        }
        @JsonProperty("members")
        set(value) {
            x.setValue(MEMBERS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    @JsonProperty("members")
    private fun getMembersProxy(): XDimensionFilterJsonProxy {
        return XDimensionFilterJsonProxy(dimension, members);
    }

    fun build(dims: DimensionCollection): XDimensionFilter {
        val dimension = dims[this.dimension]
        var filter = DimensionFilter(dimension)
        val tempMembers = members
        // No members gives an empty filter. One member uses a single linear search and skips
        // building a map. More members build a UUID map once, so three IDs cost one map build plus
        // three lookups rather than three scans.
        when (tempMembers.size) {
            0 -> {
            }
            1 -> {
                // A malformed ID makes UUID.fromString throw IllegalArgumentException. An ID
                // absent from the dimension makes first throw NoSuchElementException.
                val i = UUID.fromString(tempMembers.first());
                val findMember = dimension.members.first { m -> m.globalID == i }
                filter.members.add(findMember)
            }
            else -> {
                var uuidMap = MemberCollection.buildUuidMap(dimension.members)
                for (x in tempMembers) {
                    filter.members.add(MemberCollection.getByUUID(uuidMap, UUID.fromString(x)))
                }
            }
        }
        // The result reuses this XObject's id.
        return XDimensionFilter(x.id, filter)
    }

}
