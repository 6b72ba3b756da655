/*
 * Dumps the stack of every live JVM thread as plain text under the "result" key. Each live thread
 * gets a header line with its name, id and state, followed by its frames indented one tab each.
 * Inputs are ignored.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class ThreadTracesFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getThreadTraces"
    override val description: String
        get() = Res.threadTracesFunctionExecutor_Description
    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem("result", null, "string"))

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        // Takes a snapshot of all threads; a thread may die between the snapshot and the isAlive
        // check.
        val traces = Thread.getAllStackTraces()
        val sb = StringBuilder()
        // The blank separator line is added for every entry, dead threads included. With two
        // threads, one of them dead, the output is one block plus two blank lines.
        traces.forEach {(t, stack) ->
            if(t.isAlive){
                // Header format, for example "main [1]: RUNNABLE".
                sb.append("${t.name} [${t.id}]: ${t.state.name}")
                    .appendln()
                stack.forEach {
                    sb.append("\t$it")
                        .appendln()
                }
            }
            sb.appendln()
        }
        val result = PropertyBag()
        result["result"] = sb.toString()
        return result
    }

}
