/*
 * JSON-mapped entry pairing a tid with a file name. partitionBackup is backed by a nullable field
 * so a missing JSON value reads as false. partitionInfo is never serialized.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

class CubeMapValue @JsonCreator
constructor(
        @JsonProperty("tid")
        val tid: Long,

        @JsonProperty("fileName")
        val fileName: String)
{
    @JsonProperty("partitionBackup")
    private var _partitionBackup: Boolean? = null


    @JsonIgnore
    val partitionInfo = mutableMapOf<Int, String>()

    @get:JsonIgnore
    @set:JsonIgnore
    var partitionBackup: Boolean
        get() = _partitionBackup ?: false
        set(value) {
            _partitionBackup = value
        }

}
