package kd.bos.olapServer2.performanceStatistics

import java.io.Closeable
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.DefaultThreadPoolExecutor
import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import org.slf4j.LoggerFactory

/**
 * Runs the server benchmark in a new folder of its own under the temp folder (no cube's folder of
 * databasePath, which is not used): it builds the benchmark cube there, times writing, updating,
 * I/O, memory reads, queries and computing, each with one thread and then with one thread per
 * processor, logs the throughput of each, and on close removes the benchmark folder. onlyUnitTest
 * makes the data small.
 */
class BenchmarkTaskBuilder(@Suppress("UNUSED_PARAMETER") databasePath: String, onlyUnitTest: Boolean) : Closeable {
    private val log = LoggerFactory.getLogger("ServerLog")

    private val benchmarkPath = ITempFolder.createTempDirectory("benchmark").absolutePath
    private val dataProvider = BenchmarkDataProvider(benchmarkPath, onlyUnitTest)
    private val throughput = BenchmarkThroughput()
    private val ctx = BenchmarkContext(dataProvider, throughput)

    private val writeCount = if (onlyUnitTest) 10_000L else 1_000_000L
    private val updateCount = if (onlyUnitTest) 1_000L else 100_000L
    private val runLengthDataTotal = if (onlyUnitTest) 1 shl 16 else 1 shl 24
    private val runLengthReadCount = if (onlyUnitTest) 10_000L else 10_000_000L
    private val threadCount = availableProcessors

    fun run() {
        // The cube is filled first, so that updates, queries and computing find data.
        runSingle(CubeBenchmarkTask(Res.writeCube, ctx, writeCount))
        runSingle(UpdateBenchmarkTask(Res.updateCube, ctx, updateCount))

        val io = IOBenchmarkTask(Res.singleThreadIO, AtomicInteger(0), ctx)
        io.use {
            runSingle(io, closeIt = false)
            runParallel(Res.multiThreadIO) { io.clone() }
        }

        val randomMemory = RunLengthBenchmarkTask(Res.singleThreadRandomMemory, ctx, runLengthDataTotal, false, runLengthReadCount, true)
        randomMemory.use {
            runSingle(randomMemory, closeIt = false)
            runParallel(Res.multiThreadRandomMemory) { randomMemory.clone(true) }
            runSingle(randomMemory.clone(false), Res.singleThreadOrderMemory)
            runParallel(Res.multiThreadOrderMemory) { randomMemory.clone(false) }
        }

        val selects = dataProvider.getSelectCommandInfos()
        runSingle(QueryBenchmarkTask(Res.singThreadSelect, selects[0], ctx))
        val selectIndex = AtomicInteger(0)
        runParallel(Res.multiThreadSelect) {
            QueryBenchmarkTask(Res.multiThreadSelect, selects[selectIndex.getAndIncrement() % selects.size], ctx)
        }

        val aggCommands = dataProvider.getComputingCommandInfos()
        runSingle(ComputingBenchmarkTask(Res.singleThreadAggComputing, ctx, aggCommands[0]))
        val aggIndex = AtomicInteger(0)
        runParallel(Res.multiThreadAggComputing) {
            ComputingBenchmarkTask(Res.multiThreadAggComputing, ctx, aggCommands[aggIndex.getAndIncrement() % aggCommands.size])
        }

        val felCommands = dataProvider.getComputingFelCommandInfos()
        runSingle(ComputingBenchmarkTask(Res.singleThreadFelComputing, ctx, felCommands[0]))
        val felIndex = AtomicInteger(0)
        runParallel(Res.multiThreadFelComputing) {
            ComputingBenchmarkTask(Res.multiThreadFelComputing, ctx, felCommands[felIndex.getAndIncrement() % felCommands.size])
        }

        log.info(Res.writeResult)
        for (item in throughput.items) {
            log.info(item.toString())
        }
        log.info(Res.endTask)
    }

    /**
     * Times one task on the calling thread and records it under name; closeIt closes the task
     * afterwards.
     */
    private fun runSingle(task: BenchmarkTask, name: String = task.name, closeIt: Boolean = true) {
        try {
            task.init()
            val start = System.nanoTime()
            task.execute()
            throughput.add(name, task.statisticCount, System.nanoTime() - start)
        } finally {
            if (closeIt) task.close()
        }
    }

    /**
     * Times one task per processor, all running at once; each task is made by create and
     * initialised before the clock starts.
     */
    private fun runParallel(name: String, create: () -> BenchmarkTask) {
        val tasks = Array(threadCount) { create() }
        try {
            tasks.forEach { it.init() }
            val start = System.nanoTime()
            DefaultThreadPoolExecutor("benchmark", threadCount).use { pool ->
                for (task in tasks) {
                    pool.submit { task.execute() }
                }
            }
            throughput.add(name, tasks.sumOf { it.statisticCount }, System.nanoTime() - start)
        } finally {
            tasks.forEach { it.close() }
        }
    }

    /**
     * Closes and removes the benchmark cube, then the rest of the benchmark folder.
     */
    override fun close() {
        dataProvider.close()
        FileTools.deleteDir(Paths.toFile(benchmarkPath))
    }

    /**
     * Runs one computing command on the benchmark cube; one command counts as one operation.
     */
    private class ComputingBenchmarkTask(name: String, ctx: BenchmarkContext, private val command: ComputingCommandInfo) : BenchmarkTask(name, ctx) {
        override val statisticCount: Long
            get() = 1

        override fun execute() {
            ComputingCommandExecutor(command, ctx.dataProvider.olapWorkspace, ctx.dataProvider.cubeWorkspace).run()
        }
    }
}
