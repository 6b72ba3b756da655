/*
 * Lists the name of every cube in the OLAP workspace and returns them as a JSON array string under
 * the "cubes" key. It works at OLAP level and ignores the cube workspace, the command parameters
 * and the replication node. getFunctionInfo declares that single result and no parameters.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

class DBStructureFunctionExecutor : IFunctionExecutor {
    override val name: String get() {
        return "getDBStructure"
    }

    override val description: String get() {
        return Res.dBStructureFunctionExecutorDescription
    }

    override fun execute(olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: FunctionCommandInfo, currentNode: IReplicationNode?): ImmutablePropertyBag {
        val cubes = olapWorkspace.metadata.cubes.map { it.name }
        val propertyBag = PropertyBag()
        // Cubes named A and B give the string ["A","B"]. The value is text, so callers must parse
        // it again.
        val result = JsonHelper.mapper.writeValueAsString(cubes)
        propertyBag.set("cubes", result)
        return propertyBag
    }

    /**
     * 获取函数构建信息
     * @return 函数构建信息
     */
    override fun getFunctionInfo(): FunctionInfo {
        // OLAP-level only, since execute reads nothing but olapWorkspace. The "cubes" result name
        // must match the key set in execute.
        return FunctionInfo(name, description, supportOlapLevel = true, supportCubeLevel = false)
            .addResult(
                FunctionInfo.ResultItem(
                    "cubes",
                    null,
                    "json"
                )
            )
    }
}
