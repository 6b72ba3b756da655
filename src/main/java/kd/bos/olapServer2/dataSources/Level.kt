/*
 * A level with an optional name, optional dependency names and a mutable list of CommandInfo, all
 * mapped to JSON fields.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonProperty

public class Level(@JsonProperty("name")public var name:String?=null){

    @field:JsonProperty("dependencies")
    public var dependencies : Array<String>? = null

    @field:JsonProperty("commands")
    public val commands: MutableList<CommandInfo> = mutableListOf()

    /**
     * Appends and returns this so calls can be chained.
     */
    public fun addCommand(commandInfo: CommandInfo):Level
    {
        this.commands.add(commandInfo)
        return  this
    }
}
