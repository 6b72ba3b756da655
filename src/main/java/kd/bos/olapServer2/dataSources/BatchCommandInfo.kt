/*
 * Batch command whose Level entries are serialized as "levels" and appended, in order, through
 * chainable addLevel.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

class BatchCommandInfo : CommandInfo()  {

    @JsonProperty("levels")
    val levels: MutableList<Level> = mutableListOf()

    fun addLevel(level:Level):BatchCommandInfo {
        levels.add(level)
        return this
    }
}
