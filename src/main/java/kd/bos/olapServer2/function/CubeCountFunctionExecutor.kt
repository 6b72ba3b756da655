/*
 * Implements getCubeCount, which reports how many cubes the server-wide metadata holds; it reads
 * only the OLAP workspace, so a null cube workspace is accepted.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

internal class CubeCountFunctionExecutor: IFunctionExecutor {
    override val name: String
        get() = "getCubeCount"
    override val description: String
        get() = Res.cubeCountFunctionExecutorDescription

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val bag = PropertyBag()
        // The count is stored as decimal text, so 3 cubes gives "3", while getFunctionInfo types
        // the result as long.
        bag.set("cubeCount", olapWorkspace.metadata.cubes.count.toString())
        return bag
    }

    override fun getFunctionInfo(): FunctionInfo {
        return FunctionInfo(name, description, true, false).
        addResult(FunctionInfo.ResultItem("cubeCount", null, "long"))
    }

}
