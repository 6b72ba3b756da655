/*
 * Runs one select query per execute through a new SelectCommandExecutor, writing the result into a
 * byte stream that starts from a buffer kept by the task.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.dataSources.SelectCommandInfo
import kd.bos.olapServer2.query.SelectCommandExecutor
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream

class QueryBenchmarkTask(name: String, private val selectCommandInfo: SelectCommandInfo, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {
    override val statisticCount: Long get() = 1
    private val _olapWorkspace = ctx.dataProvider.olapWorkspace
    private val _cubeWorkspace = ctx.dataProvider.cubeWorkspace

    private var _cache = ByteArray(1 shl 10)

    override fun execute() {
        val cmd = SelectCommandExecutor(selectCommandInfo, _olapWorkspace, _cubeWorkspace)
        val output = RecycledByteArrayOutputStream(_cache)
        output.use {
            cmd.buildResult(output)
        }
        // Keeps the stream's final backing array so the next run starts from it instead of a fresh
        // 1 KiB buffer.
        _cache = output.array
    }
}
