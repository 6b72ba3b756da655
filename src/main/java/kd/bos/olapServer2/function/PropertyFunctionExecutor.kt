/*
 * Copies a cube's metadata properties into a fresh bag, chosen by the "path" parameter and by
 * whether a cube workspace is supplied. Without a cube workspace, a non-empty path names the cube
 * workspace to look up. With a cube workspace, its properties are copied only when the path is
 * empty. Any other combination returns an empty bag.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.common.PropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

/**
 * 获取属性的函数执行器
 */
class PropertyFunctionExecutor : IFunctionExecutor {
    /**
     * 函数名称
     */
    override val name: String
        get() = "getProperties"

    /**
     * 函数说明
     */
    override val description: String
        get() = Res.propertyFunctionExecutorDescription

    /**
     * 函数说明
     */
    override fun getFunctionInfo(): FunctionInfo {
            return FunctionInfo(
                name,
                description,
                true
            )
                .addParameter(
                    FunctionInfo.ParameterItem(
                        "path",
                        Res.propertyFunctionExecutorParam_1
                    )
                )
        }

    /**
     * 执行指令
     *
     * @param command 函数指令
     * @param currentNode 当前节点
     */
    override fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode?
    ): ImmutablePropertyBag {
        // Read before any branch, so the "path" lookup runs even when a cube workspace is already
        // supplied.
        val path = getPath(command.parameters)
        val bag = PropertyBag()
        // Two cases copy properties: no cube workspace with a path such as "sales", or a cube
        // workspace with an empty path. No workspace with an empty path, or a workspace with a
        // non-empty path, yields an empty bag.
        if (cubeWorkspace == null) {
            if (path.isNotEmpty()) {
                // Resolves the cube workspace by name through the OLAP workspace.
                val ws = olapWorkspace.getCubeWorkspace(path)
                val cube = ws.metadata
                cube.properties.copyTo(bag)
            }
        } else {
            val cube = cubeWorkspace.metadata

            if (path.isEmpty()) {
                cube.properties.copyTo(bag)
            }
        }

        return bag
    }

    private fun getPath(bag: ImmutablePropertyBag): String {
        return bag["path"]
    }
}
