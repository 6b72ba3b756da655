package kd.bos.olapServer2.server

import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.transactions.WriteTransaction

/**
 * 在服务端执行计算指令：从当前请求的上下文取得服务与会话，在会话的写事务（如有）中计算立方体。
 */
class ComputingExecutor(private val cubeWorkspace: CubeWorkspace) {
    fun compute(command: ComputingCommandInfo) {
        val ctx = requireNotNull(ProcessContext.tryGetCurrent())
        val olapServer = requireNotNull(ctx.olapServer)
        // A session transaction that is not a WriteTransaction is passed as null, as for writes.
        val transaction = ctx.session?.transaction as? WriteTransaction
        ComputingCommandExecutor(command, olapServer.olapWorkspace, cubeWorkspace, transaction).run()
    }
}
