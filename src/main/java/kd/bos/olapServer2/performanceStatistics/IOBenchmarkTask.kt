/*
 * Measures disk copy speed: init writes one source file under the hardware benchmark folder, each
 * execute copies it to a uniquely numbered file and deletes the copy, and close removes the whole
 * folder. The shared AtomicInteger keeps copy names distinct across clones, and clone passes the
 * source path along so init skips rewriting it.
 */
package kd.bos.olapServer2.performanceStatistics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.FileTools

class IOBenchmarkTask(name: String, private val fileNumber: AtomicInteger, ctx: BenchmarkContext) : BenchmarkTask(name, ctx) {
    override val statisticCount: Long get() = 256
    private val ioBenchmarkFile = Paths.toFile(ctx.dataProvider.benchmarkPath, "hardware")
    private val fileName = "IOBenchmark.profile"
    private var sourceFile: Path? = null
    /**
     * 1 MiB in unit-test mode, 256 MiB otherwise.
     */
    private val fileSize = if (ctx.dataProvider.onlyUnitTest) 1 shl 20 else 1 shl 28

    override fun init() {
        if (sourceFile == null) {
            if (!(ioBenchmarkFile.exists())) {
                ioBenchmarkFile.mkdirs()
            }
            sourceFile = Paths.get(ioBenchmarkFile.absolutePath, fileName)
            Files.newOutputStream(sourceFile).use { out ->
                val buffer = ByteArray(1 shl 10)
                for (i in 0 until (1 shl 10)) buffer[i] = (i % 2).toByte()
                // The range is inclusive, so it writes fileSize/1024 + 1 blocks, e.g. 1 shl 20
                // gives 1025 blocks of 1024 bytes.
                for (i in 0..fileSize step buffer.size) out.write(buffer)
            }
        }
    }

    override fun execute() {
        //测试复制速度, 体现I/O混合速度
        val newFile = Paths.get(ioBenchmarkFile.absolutePath, fileName + fileNumber.incrementAndGet() + ".copy.profile")
        val targetFile = Files.copy(sourceFile, newFile, StandardCopyOption.REPLACE_EXISTING)
        Paths.toFile(targetFile.toAbsolutePath().toString()).delete()
    }

    override fun close() {
        // Deletes the folder including the source file that clones also point to.
        FileTools.deleteDir(ioBenchmarkFile)
    }

    fun clone(): IOBenchmarkTask {
        val newObj = IOBenchmarkTask(this.name, this.fileNumber, this.ctx)
        newObj.sourceFile = this.sourceFile
        return newObj
    }
}
