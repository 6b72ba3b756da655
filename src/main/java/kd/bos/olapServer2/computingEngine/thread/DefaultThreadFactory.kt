/*
 * Names each thread as the prefix plus a counter starting at 1, for example ComputingWorker-1 then
 * ComputingWorker-2; the threads are daemons, so they do not keep the JVM alive.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * 创建以 namePrefix 加序号命名的后台（daemon）线程，priority 为线程优先级。
 */
class DefaultThreadFactory(private val namePrefix: String, private val priority: Int = Thread.NORM_PRIORITY) : ThreadFactory {
    private val threadNumber = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread {
        val t = Thread(r, namePrefix + threadNumber.getAndIncrement())
        t.isDaemon = true
        t.priority = priority
        return t
    }
}
