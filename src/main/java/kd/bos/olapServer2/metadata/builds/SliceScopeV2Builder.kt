/*
 * Keeps a slice scope's name, dimension names and encoded member bytes in one XObject and turns
 * them into a SliceScopeV2 through build. The no-argument constructor is the JSON entry point, and
 * the copy constructor writes a SliceScopeV2's values inside XObject.loading under that source's
 * xId. For JSON, "members" is read as raw bytes through the members setter and written through the
 * getter of membersJsonProxy.
 */
package kd.bos.olapServer2.metadata.builds

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.SliceScopeV2
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class SliceScopeV2Builder(
        x: XObject
) : CubeDataScopeBuilder(x) {

    @JsonCreator
    constructor() : this(XObject()) {
        select(this)
    }

    constructor(source: SliceScopeV2) : this(XObject()) {
        XObject.loading(x, source.xId) {
            select(this)
            name = source.name
            dimensions = source.dimensions.map { it.name }.toTypedArray()
            members = source.members
        }
    }

    // dimension names are stored as a JSON array string
    var dimensions: Array<String>
        get() {
            // The name list is parsed again from the stored JSON string on every read, so changing
            // the returned array does not change the stored value.
            val value = x.getValue(DIMENSIONS_FIELD) as String
            return JsonHelper.mapper.readValue(value, Array<String>::class.java)
        }
        set(value) {
            x.setValue(DIMENSIONS_FIELD, JsonHelper.mapper.writeValueAsString(value))
        }

    /**
     * The byte array never appears in JSON output. Only incoming JSON sets it.
     */
    @get:JsonIgnore
    @set:JsonProperty("members")
    var members: ByteArray
        get() {
            return x.getValue(MEMBERS_FIELD) as ByteArray
        }
        set(value) {
            x.setValue(MEMBERS_FIELD, value)
        }

    /**
     * A new proxy is built from the current name, dimensions and members each time it is
     * serialized.
     */
    @get:JsonProperty("members")
    private val membersJsonProxy: MembersJsonProxy
        get() = MembersJsonProxy(name, dimensions, members)

    /**
     * The dimension list stays as it is, so the new bytes are read against the dimensions already
     * stored.
     */
    fun replace(name: String, members: ByteArray) {
        this.name = name
        this.members = members
    }

    override fun build(dimensions: DimensionCollection): CubeDataScope {
        val dims = this.dimensions
        // An empty dimension list is rejected with a not-supported exception that names this
        // scope.
        if (dims.isEmpty())
            throw Res.getNotSupportedException(Res.cubeDataScopeBuilderException_4, name)

        // Inside build, dimensions is the parameter and dims holds the stored names. For example,
        // stored ["Account","Period"] gives [dimensions["Account"], dimensions["Period"]].
        return SliceScopeV2(x.id, name, Array(dims.size) {
            dimensions[dims[it]]
        }, members)
    }

    companion object {

        val DIMENSIONS_FIELD = XSystemFieldContainer.registerStringField("dimensions", 1551)

        val MEMBERS_FIELD = XSystemFieldContainer.registerByteArrayField("members", 1552)
    }
}
