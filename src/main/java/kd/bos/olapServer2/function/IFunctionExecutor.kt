/*
 * Defines the contract for a function executor: a name and a description used for registration and
 * listing, an execute method that receives the workspaces, the command and an optional replication
 * node and returns a property bag, and a method describing its parameters and results.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * 动态执行函数的抽象
 */
interface IFunctionExecutor {
    /**
     * FunctionManager uses this as the key, so it must be unique among registered executors.
     */
    val name: String

    val description: String

    fun execute(
        olapWorkspace: OlapWorkspace,
        cubeWorkspace: CubeWorkspace?,
        command: FunctionCommandInfo,
        currentNode: IReplicationNode? = null
    ): ImmutablePropertyBag

    fun getFunctionInfo(): FunctionInfo
}
