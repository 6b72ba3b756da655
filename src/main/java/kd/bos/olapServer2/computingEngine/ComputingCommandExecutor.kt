/*
 * run wraps runCore in a cancellable scope and pushes a timeout token onto OlapContext, popping it
 * in finally even when runCore fails. runCore resolves the command's names against the cube
 * metadata and builds one ComputingContext. Every task builder produced by
 * ComputingCommandInfoSplitter shares that context and runs on the calling thread.
 */
package kd.bos.olapServer2.computingEngine

import javax.script.ScriptEngine

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ICancellable
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.FixedMeasure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.WriteTransaction

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory

/**
 * 执行一条计算指令（computing.v1）：按指令的主维度、主度量、过滤条件与固定度量建立计算上下文，
 * 把表达式拆分为若干计算任务依次执行，结果写入主度量。整个计算受计算超时限制。
 */
class ComputingCommandExecutor(
    private val command: ComputingCommandInfo,
    private val olapWorkspace: OlapWorkspace,
    private val cubeWorkspace: CubeWorkspace,
    private val transaction: WriteTransaction? = null
) {
    fun run() {
        CancellableToken.withCancellable {
            // The !! throws when OlapContext holds no ICancellable at this point.
            val cancellable = OlapContext.tryGetContext(ICancellable::class.java)!!
            val timeoutToken = with(CancellableToken) { cancellable.withTimeout() }
            // Pushed so that code below runCore can find the timeout token through OlapContext.
            // The pop in finally keeps the context stack balanced when runCore throws.
            OlapContext.push(timeoutToken)
            try {
                runCore()
            } finally {
                OlapContext.pop(timeoutToken)
            }
        }
    }

    private fun runCore() {
        val cube = cubeWorkspace.metadata
        // An empty mainDimName means no main dimension, which is passed on as null.
        val mainDimension = if (command.mainDimName.isEmpty()) null else cube.dimensions[command.mainDimName]
        val mainMeasure = cube.measures[command.mainMeaName]
        // A null fixedMeasures list becomes an empty list.
        val fixedMeasures = command.fixedMeasures?.map { FixedMeasure(cube.measures[it.name], it.value) } ?: emptyList()
        val cmdFilter = DimensionFilterCollection.from(cube.dimensions, command.filter)

        val ctx = ComputingContext(olapWorkspace, cubeWorkspace, mainDimension, mainMeasure, fixedMeasures,
                command.mainMeaName, cmdFilter, command.ignoreDataLock, command.isFullComputeMode)

        // Each builder runs to the end before the next starts, so a later group sees the values
        // that an earlier one wrote.
        for (builder in ComputingCommandInfoSplitter(command, transaction, ctx).splitCommand()) {
            builder.run()
        }
    }

    companion object {
        /**
         * 执行 JavaScript 计算表达式的引擎（独立的 Nashorn）。
         */
        val jsScriptEngine: ScriptEngine by lazy {
            // Created on first use and then reused; Kotlin's default lazy mode synchronizes that
            // first creation.
            NashornScriptEngineFactory().scriptEngine
        }
    }
}
