/*
 * Serves "getCubeStructure" by returning the cube's metadata, rendered by the toJsonV1 extension
 * from Cube's companion, under "cubeStructure". A missing workspace, missing metadata or a null
 * rendering each give an empty string instead of an exception.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class CubeStructureFunctionExecutor : IFunctionExecutor {
    override val description: String
        get() = Res.cubeStructureFunctionExecutorDescription

    override val name: String
        get() = "getCubeStructure"

    override fun getFunctionInfo(): FunctionInfo = FunctionInfo(this.name, this.description)
            .addResult(
                FunctionInfo.ResultItem(
                    "cubeStructure",
                    null,
                    "json"
                )
            )

    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        val result = PropertyBag()
        result["cubeStructure"] =
            if (cubeWorkspace == null) "" else (if (cubeWorkspace.metadata == null) "" else with(Cube) {
                cubeWorkspace.metadata!!.toJsonV1()
            } ?: "")
        return result
    }
}
