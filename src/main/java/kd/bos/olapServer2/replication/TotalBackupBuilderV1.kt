/*
 * Maps cube names to CubeMapValue in insertion order, and Jackson writes the map under
 * cubeMapValues with the type name totalBackup.v1, which is also used when the type property is
 * absent. set, remove and the lookups lock the instance; getSize and iterator do not.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.util.LinkedHashMap

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type",defaultImpl = TotalBackupBuilderV1::class)
@JsonSubTypes(
        JsonSubTypes.Type(value = TotalBackupBuilderV1::class, name = "totalBackup.v1")
)
class TotalBackupBuilderV1 internal constructor() : Iterable<Map.Entry<String,CubeMapValue>> {
    @JsonProperty("cubeMapValues")
    private val _cubeMapValues: MutableMap<String, CubeMapValue> = LinkedHashMap<String, CubeMapValue>()
    /**
     * JsonIgnore keeps getSize from being written as an extra property.
     */
    @JsonIgnore
    fun getSize(): Int {
        return this._cubeMapValues.size
    }
    @Synchronized
    operator fun set(key: String, value: CubeMapValue) {
        this._cubeMapValues[key] = value
    }

    @Synchronized
    fun remove(key: String) {
        this._cubeMapValues.remove(key)
    }

    @Synchronized
    operator fun get(key: String): CubeMapValue {
        // A missing key throws here, while tryGet returns null instead.
        return this._cubeMapValues[key] ?: throw RuntimeException("not found cubeName[$key] map value")
    }

    @Synchronized
    fun tryGet(key: String): CubeMapValue? {
        return this._cubeMapValues[key]
    }

    @Synchronized
    fun contains(key: String): Boolean {
        return this._cubeMapValues.containsKey(key)
    }

    /**
     * This walks the live LinkedHashMap, so a set or remove made while iterating can make it throw
     * ConcurrentModificationException.
     */
    override fun iterator(): Iterator<Map.Entry<String, CubeMapValue>> {
        return this._cubeMapValues.iterator()
    }
}
