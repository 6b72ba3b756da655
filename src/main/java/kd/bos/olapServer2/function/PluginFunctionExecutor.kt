/*
 * Adapts plugin-side function executors to the server's IFunctionExecutor contract. A subclass
 * supplies a name, a description and an execute method that works on plugin contexts rather than
 * on workspaces. createProxy wraps the instance so that callers holding workspaces can invoke it.
 * The proxy reads the name, description and function info from the subclass on every access.
 */
package kd.bos.olapServer2.function

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.dataSources.FunctionCommandInfo
import kd.bos.olapServer2.replication.IReplicationNode
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext

/**
 * 基础插件函数执行器
 *
 * 封装了插件相关内容
 */
abstract class PluginFunctionExecutor {
    /**
     * 函数名称
     */
    abstract val name: String

    /**
     * 函数说明
     */
    abstract val description: String

    /**
     * 执行指令
     *
     * @param olapContext 模型插件上下文
     * @param cubeContext 工作空间插件上下文
     * @param command 函数指令
     */
    abstract fun execute(
        olapContext: OlapWorkspacePluginContext,
        cubeContext: CubeWorkspacePluginContext?,
        command: FunctionCommandInfo
    ): ImmutablePropertyBag

    /**
     * 函数说明
     */
    open val functionInfo: FunctionInfo
        get() = FunctionInfo(name, description)

    /**
     * Unwraps each workspace into its plugin context, then delegates to the wrapped executor; the
     * replication node is not passed on.
     */
    private class PluginFunctionExecutorProxy(
        private val real: PluginFunctionExecutor
    ) : IFunctionExecutor {
        override val name: String get() = real.name
        override val description: String get() = real.description
        override fun getFunctionInfo(): FunctionInfo = real.functionInfo
        override fun execute(
            olapWorkspace: OlapWorkspace,
            cubeWorkspace: CubeWorkspace?,
            command: FunctionCommandInfo,
            currentNode: IReplicationNode?
        ): ImmutablePropertyBag {
            val context = olapWorkspace.plugins.context
            // Null when no cube workspace is given, so the subclass receives a null cube context
            // in that case.
            val cubeContext = cubeWorkspace?.plugins?.context

            return real.execute(context, cubeContext, command)
        }
    }

    /**
     * Builds a new proxy on every call; each proxy reflects later changes to this executor's
     * properties.
     */
    internal fun createProxy(): IFunctionExecutor {
        return PluginFunctionExecutorProxy(this)
    }
}
