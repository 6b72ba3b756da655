/*
 * Holds the per-cube backup threads: the inherited pool runs zip tasks, a second lazily created
 * pool backs dependencyTasks, and zipQueue is shared. close stops the zip pool first, then the
 * dependency pool if it was ever created.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Encoder

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.common.DependencyTaskCollection
import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

/**
 * 备份线程上下文
 */
class BackupContext(val cubeName: String) : AbstractTaskContext() {

    /**
     * Uses half the processors, with a minimum of one. It is kept as a Lazy so that close can
     * check isInitialized without creating the pool.
     */
    private val _dependencyTaskExecutor: Lazy<ExecutorService> = lazy {
        Executors.newFixedThreadPool(
            Math.max(availableProcessors / 2, 1),
            DefaultThreadFactory("BackupThread_$cubeName")
        )
    }

    val dependencyTasks: DependencyTaskCollection by lazy {
        DependencyTaskCollection(_dependencyTaskExecutor.value)
    }

    val zipQueue: ZipFileStreamQueue by lazy {
        ZipFileStreamQueue(this)
    }

    override val contextTaskName: String
        get() = "BackupZipThread_$cubeName"

    override val threadSize: Int
        get() = Math.max(
            // 备份线程占有线程数不超过可用系统核数的一半，并且可以根据可用内存大小改变
            Math.min((availableProcessors / 2), (Runtime.getRuntime().freeMemory() / 268435456L).toInt()),
            1
        )

    fun createEncoder(): Encoder {
        // A fresh encoder is built on each call, so concurrent tasks do not share encoder state.
        val encoder = Encoder()
        //这个设置略微影响压缩效率 和磁盘读写大小
        encoder.SetNumFastBytes(5)
        return encoder
    }

    override fun close() {
        if (!isClosed()) {
            super.close()
            if (_dependencyTaskExecutor.isInitialized()) {
                val executor = _dependencyTaskExecutor.value
                executor.shutdown()
                // Waits up to one hour for dependency tasks to finish.
                executor.awaitTermination(1, TimeUnit.HOURS)
            }
        }
    }
}
