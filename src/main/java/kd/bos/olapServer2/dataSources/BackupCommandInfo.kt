/*
 * Describes a backup command: a BackupFile target plus an optional time and optional ignoreIds.
 * Both optional values sit in nullable backing fields, so Jackson writes null while they are
 * unset, and the public accessors return defaults instead.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.backup.BackupFile

class BackupCommandInfo @JsonCreator constructor(@JsonProperty("target") var target: BackupFile) : CommandInfo() {
    @JsonProperty("time")
    private var _time: Long? = null
    /**
     * Hidden from Jackson. An unset time reads as -1, and setting it fills the serialized backing
     * field.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var time: Long
        get() = _time ?: -1
        set(value) {
            _time = value
        }
    constructor(target: BackupFile, time: Long) : this(target) {
        this._time = time
    }
    @JsonProperty("ignoreIds")
    private var _ignoreIds: String? = null
    /**
     * Reads as an empty string while unset.
     */
    @get:JsonIgnore
    @set:JsonIgnore
    var ignoreIds: String
        get() = _ignoreIds ?: ("")
        set(value) {_ignoreIds = value}
    constructor(target: BackupFile, time: Long, ignoreIds: String) : this(target) {
        this._time = time
        this._ignoreIds = ignoreIds
    }

}
