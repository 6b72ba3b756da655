/*
 * Returns the running server's version as a JSON string under the "version" key. It reads no
 * parameters, workspaces or replication node, so each call gives the same result within one
 * process.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * 服务器基本信息
 */
class ServerInfoFunctionExecutor : IFunctionExecutor {
    override val name: String
        get() = "getServerInfo"
    override val description: String
        get() = Res.serverInfoFunctionExecutorDescription

    /**
     * The declared result key "version" must match the key set in execute.
     */
    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(name, description, true, false)
            .addResult(FunctionInfo.ResultItem(
                "version",
                null,
                "json"
            ))

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val bag = PropertyBag()
        // The version object is serialized through the shared mapper, so its JSON shape follows
        // that mapper's configuration.
        val str = JsonHelper.mapper.writeValueAsString(Version.currentVersion)
        bag.set("version", str)
        return bag
    }
}
