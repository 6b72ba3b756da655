/*
 * A metadata item that holds named groups of member names in insertion order, along with hashSize
 * and drillDownFilter, all mapped by Jackson. The groups map exists only after the first addGroup.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class SimpleLevelPartitionMetadataItem(name: String) : MetadataItem(name) {
    /**
     * Jackson uses this constructor with an empty name and then fills in the annotated fields.
     */
    @JsonCreator
    constructor() : this("")

    @JsonProperty("groups")
    private var _groups: LinkedHashMap<String, Array<String>>? = null

    @get:JsonIgnore
    val groups: Map<String, Array<String>>?
        get() = _groups

    fun addGroup(groupName: String, groupMembers: Array<String>) {
        // An empty array fails with IllegalArgumentException. Reusing a group name replaces its
        // members but keeps the group's original position.
        require(groupMembers.any())

        (_groups ?: LinkedHashMap<String, Array<String>>().apply { this@SimpleLevelPartitionMetadataItem._groups = this })[groupName] = groupMembers
    }

    @JsonProperty("hashSize")
    var hashSize: Int = 0

    @JsonProperty("drillDownFilter")
    var drillDownFilter: Array<String>? = null
}
