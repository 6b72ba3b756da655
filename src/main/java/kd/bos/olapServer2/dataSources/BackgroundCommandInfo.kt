/*
 * Wraps a raw command string, which toString returns instead of JSON.
 */
package kd.bos.olapServer2.dataSources

class BackgroundCommandInfo(val command : String) : CommandInfo()
{
    override fun toString(): String {
        return command
    }
}
