/*
 * Runs one function command by looking up the executor under the command's name in
 * olapWorkspace.functions and passing it the workspace, the optional cube workspace, the command
 * and the optional replication node, then returning the executor's property bag unchanged.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class FunctionCommandExecutor(private val command: FunctionCommandInfo,private val olapWorkspace:OlapWorkspace,private val cubeWorkspace:CubeWorkspace?,private val currentNode:IReplicationNode?)
{
    fun execute(): ImmutablePropertyBag {
        val functionModel =  olapWorkspace.functions[command.name]

        val r= functionModel.execute(olapWorkspace,cubeWorkspace,command,currentNode)
        return r
    }


}
