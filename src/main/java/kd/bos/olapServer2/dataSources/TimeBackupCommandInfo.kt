package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Backs up the cube as it was at time (milliseconds since the epoch); ignoreIds lists transaction
 * ids to leave out, separated by ','.
 */
class TimeBackupCommandInfo @JsonCreator constructor(@JsonProperty("time") var time: Long) : CommandInfo() {
    /**
     * ignoreIds reads as an empty string when unset.
     */
    @JsonProperty("ignoreIds")
    private var _ignoreIds: String? = null
    @get:JsonIgnore
    @set:JsonIgnore
    var ignoreIds: String
        get() = _ignoreIds ?: ("")
        set(value) {_ignoreIds = value}
}
