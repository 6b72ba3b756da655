/*
 * Reports the replication slaves that are ready, serialized to JSON under the "slaves" key. Only a
 * master node can answer the call, and the workspaces and command are ignored.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * 获取就绪从节点信息
 */
class ReadySlavesInfoFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getReadySlaves"
    override val description: String
        get() = Res.readySlavesInfoFunctionExecutorDescription

    /**
     * Declares a single JSON-typed result named "slaves", matching the key set in execute.
     */
    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem(
                "slaves",
                "从节点信息",
                "json"
            ))

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val bag = PropertyBag()
        // A null node or a non-master node falls to the else branch and throws instead of
        // returning an empty bag.
        if(currentNode is ReplicationMaster){
            val slaves = currentNode.getReadySlaves()
            // The slaves are sent as one JSON string rather than as separate bag entries.
            val str = JsonHelper.mapper.writeValueAsString(slaves)
            bag.set("slaves", str)
        } else{
            throw NotSupportedException("Only master node can get ready slaves")
        }

        return bag
    }
}
