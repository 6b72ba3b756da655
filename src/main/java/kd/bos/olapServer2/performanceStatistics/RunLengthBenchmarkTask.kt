/*
 * Runs a read benchmark against a run-length encoded int list stored in two temporary
 * memory-mapped files. Construction picks a 64-value template, and init() fills the list from it
 * on first use. init() also builds an index generator that is either random or sequential.
 * execute() then reads statisticCount elements at the indices that generator produces. clone()
 * builds a second task that reads the same files with a different access pattern. init() must run
 * before execute(), and close() releases the file provider.
 */
package kd.bos.olapServer2.performanceStatistics

import java.security.SecureRandom
import java.util.Date

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.DynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding.RunLengthMutableListInt
import kd.bos.olapServer2.tools.FileTools

internal class RunLengthBenchmarkTask(
    name: String,
    ctx: BenchmarkContext,
    private val dataTotal: Int,
    private val isCompress: Boolean,
    override val statisticCount: Long,
    var isRandom: Boolean = true
) : BenchmarkTask(name, ctx) {

    private var operateSegment: RunLengthMutableListInt? = null
    /**
     * Every file this task creates lives under the benchmark path's "hardware" directory, which is
     * created here if it is missing.
     */
    private var files = DefaultByteBufferProvider(Paths.get(ctx.dataProvider.benchmarkPath, "hardware").toString().also { FileTools.autoMakeDir(it) })
    private var indexGenerator: IndexGenerator? = null
    /**
     * This is built during construction, after the constructor properties, so isCompress is
     * already set when it is read.
     */
    private val templateArray = createTemplateArray()

    /**
     * The nanoTime suffix gives each instance its own file names; clone() reuses these names so
     * that both tasks read the same data.
     */
    private val rkFilePath = "rk${System.nanoTime()}.temp"

    private val indexFilePath = "index${System.nanoTime()}.temp"

    override fun init() {
        // A segment already set by clone() is reused, so the data is not rebuilt.
        val segment = operateSegment ?: getOrCreateRunLengthData(templateArray).also {
            operateSegment = it
        }

        indexGenerator = when {
            isRandom -> RandomIndexGenerator(segment.count)
            else -> OrderIndexGenerator(segment.count)
        }
    }

    private fun getOrCreateRunLengthData(templateData: IntArray): RunLengthMutableListInt {
        val rkList = this.open(indexFilePath, rkFilePath)

        // The list is filled only when it is empty, by cycling through the template; with
        // dataTotal 130 it holds two full 64-value cycles followed by template[0] and template[1].
        if (rkList.count == 0L) {
            for (i in 0 until dataTotal) {
                rkList.add(templateData[i % 64])
            }
            rkList.flush()
        }
        return rkList
    }

    /**
     * An index file of longs and a run-length value file are combined into one list; the header
     * strings label each file.
     */
    private fun open(indexFilePath: String, rkFilePath: String): RunLengthMutableListInt {
        val indexRes = files.create(indexFilePath, isReadonly = false)
        val indexHeadItems =
            HeadFieldCollectionBuilder.build("Examplesoft Shrek Benchmark RunLengthListInt Index").let { builder ->
                ListMetadata.ListHeadFieldCollection(builder)
            }
        val index = MutableCanSetListLong(indexRes.open(indexHeadItems).let { head -> ListMetadata(head, indexHeadItems) }, indexRes)

        val rkByteResource: IByteBufferResource = files.create(rkFilePath, isReadonly = false)
        val rkHeadItems =
            HeadFieldCollectionBuilder.build("Examplesoft shrek Benchmark RunLengthListInt RK").let { builder ->
                DynamicIntMetadata.DynamicIntHeadFieldCollection(builder)
            }
        val rk = rkByteResource.open(rkHeadItems).let { head -> DynamicIntMetadata(head, rkHeadItems) }

        return RunLengthMutableListInt(index, rk, rkByteResource)
    }

    private fun createTemplateArray() = when {
        // Each 64-value cycle has three runs (20 zeros, 25 ones, 19 zeros), so the data compresses
        // well.
        this.isCompress -> IntArray(64) { i ->
            when (i) {
                in 20 until 45 -> 1
                else -> 0
            }
        }
        else -> IntArray(64) { i -> i }

    }

    private interface IndexGenerator {
        val index: Long
    }

    private class RandomIndexGenerator(count: Long) : IndexGenerator {

        private val random = SecureRandom()
        /**
         * Random.nextInt needs a positive bound, so a list with zero elements cannot be read in
         * random mode.
         */
        private val maxInt = count.toInt()

        init {
            random.setSeed(Date().time)
        }

        override val index: Long get() = random.nextInt(maxInt).toLong()
    }

    /**
     * Indices wrap around the list, so with count 3 the sequence is 0, 1, 2, 0, 1.
     */
    class OrderIndexGenerator(val count: Long) : IndexGenerator {
        private var _currentIndex = 0L

        override val index: Long
            get() {
                val index = _currentIndex++
                return index % count
            }
    }

    override fun execute() {
        // These throw if init() has not run; the values read are discarded, since only the read
        // time matters.
        val idx = indexGenerator!!
        val operate = this.operateSegment!!
        for (i in 0 until statisticCount)
            operate.get(idx.index)
    }

    fun clone(isRandom: Boolean): RunLengthBenchmarkTask {
        val template = RunLengthBenchmarkTask(
            name,
            ctx,
            this.dataTotal,
            this.isCompress,
            this.statisticCount,
            isRandom
        )
        // The clone reads from this instance's provider and file names, not from its own, so its
        // init() only creates a generator.
        template.operateSegment = open(indexFilePath, rkFilePath)
        return template
    }

    override fun close() {
        this.files.close()
    }

}
