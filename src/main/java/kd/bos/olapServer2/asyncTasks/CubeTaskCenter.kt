/*
 * Runs each cube's tasks one at a time per partition, on a thread pool shared by every center.
 * sendTask records a task in a queue and then pushes it into that partition's channel, doing both
 * under one mutex; partition -1 is used for cube-level tasks. A coroutine per channel invokes each
 * task and then removes its record, so the queues hold tasks that are waiting or running. start
 * must be called before sendTask accepts work. stop drains the channels, close cancels the workers
 * for good, and a failing worker triggers both close and closeResource.
 */
package kd.bos.olapServer2.asyncTasks

import java.io.Closeable
import java.util.Stack
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.computingEngine.thread.DefaultThreadFactory

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class CubeTaskCenter(internal val cubeName : String) : Closeable {
    companion object {
        /**
         * Sets how long stop waits for all partition workers together; 600000 is ten minutes, and
         * because it is mutable a change applies to every center.
         */
        var CLOSE_TIME = 600000L //单位毫秒

        internal val log: Logger = LoggerFactory.getLogger("ServerLog")

        private const val MAX_TASK_SIZE = 4096

        /**
         * Shared by all centers: four fixed threads and an unbounded work queue, with core threads
         * allowed to exit after five idle seconds.
         */
        private val executor = ThreadPoolExecutor(4, 4, 5L, TimeUnit.SECONDS, LinkedBlockingQueue(), DefaultThreadFactory("CubeTaskCenter-")).also { it.allowCoreThreadTimeOut(true) }
    }

    inner class CubeTaskContext(
        val channel: Channel<CubeTask>,
        val job: Job
    )

    /**
     * Keyed by partitionId, including -1; entries are created lazily under mutex by createChannel
     * and dropped by closeResource.
     */
    internal val contextMap = ConcurrentHashMap<Int, CubeTaskContext>()

    val cubeLevelTasks = ConcurrentLinkedQueue<CubeTask>()

    @Volatile
    private var _available = true

    @Volatile
    private var _isStop : Boolean = true

    private val scope = CoroutineScope(executor.asCoroutineDispatcher())

    internal var _error : Throwable? = null

    /**
     * Runs when a worker coroutine throws: it keeps the error for lastError, cancels the scope and
     * clears all records, so later sendTask calls return false.
     */
    private val exceptionHandler = object: AbstractCoroutineContextElement(CoroutineExceptionHandler),CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            log.error(kd.bos.olapServer2.tools.Res.format(kd.bos.olapServer2.tools.Res.cubeTaskCenter_1,cubeName),exception)
            _error = exception
            close()
            closeResource()
        }
    }

    internal val mutex = Mutex()

    val available: Boolean
        get() = _available

    val isStop: Boolean
        get() = _isStop

    val lastError :Throwable?
        get() = _error

    /**
     * Counts recorded tasks that have not yet been removed, meaning queued tasks plus the one each
     * worker is running.
     */
    val taskCount :Int
        get() = _partitionLevelTasks.sumBy { it?.size ?: 0 } + cubeLevelTasks.size

    override fun close() {
        _available = false
        // Nothing recreates the scope, so once this runs the center cannot run work again.
        scope.cancel(CancellationException("cube task scope is cancelled"))
    }

    fun stop(){
        if(!_isStop) {
            _isStop = true
            try {
                runBlocking {
                    withTimeoutOrNull(CLOSE_TIME) {
                        // Closing a channel lets its worker finish the tasks already buffered and
                        // then exit; jobs are joined one after another, all within the single
                        // CLOSE_TIME budget.
                        contextMap.forEach { (_, v) ->
                            v.channel.close(CancellationException("cube partition channel close"))
                            v.job.join()
                        }
                        "Done"
                    } ?: run {
                        log.error(kd.bos.olapServer2.tools.Res.format(kd.bos.olapServer2.tools.Res.cubeTaskCenter_2,cubeName))
                        _error = CloseTimeOutException("stop cubeTaskCenter exception")
                        close()
                    }
                }
            }finally {
                closeResource()
            }
        }
    }

    fun start(){
        _isStop = false
    }

    internal fun closeResource(){
        contextMap.clear()
        _partitionLevelTasks.forEach { it?.clear() }
        cubeLevelTasks.clear()
    }

    private var _partitionLevelTasks = Array<ConcurrentLinkedQueue<CubeTask>?>(0) { null }

    val partitionLevelTasks :Array<ConcurrentLinkedQueue<CubeTask>?>
        get() = _partitionLevelTasks


    fun sendTask(task: CubeTask) :Boolean{
        return if(_available && !_isStop) {
            runBlocking {
                try {
                    task.enterQueueTime = System.currentTimeMillis()
                    // Recording and sending under one lock keep each queue in the same order as
                    // its channel, which the require in removeRecord relies on; if a channel is
                    // full, send suspends while the lock is held, which blocks every other sender.
                    mutex.withLock {
                        addRecord(task)
                        sendPartition(task)
                    }
                    true
                }catch (e :Throwable){
                    log.error(kd.bos.olapServer2.tools.Res.format(kd.bos.olapServer2.tools.Res.cubeTaskCenter_3,cubeName),e)
                    false
                }
            }
        }else{
            false
        }
    }

    internal fun addRecord(task: CubeTask){
        val partitionId = task.partitionId
        when {
            partitionId == -1 -> cubeLevelTasks.add(task)
            partitionId >= _partitionLevelTasks.size -> {
                // Example: with size 0 and partitionId 3, the array grows to size 4, and slots 0
                // to 2 stay null until those partitions get tasks.
                _partitionLevelTasks = _partitionLevelTasks.copyOf(partitionId + 1)
                _partitionLevelTasks[partitionId] = ConcurrentLinkedQueue<CubeTask>().apply { add(task) }
            }
            else -> when (val queue = _partitionLevelTasks[partitionId]) {
                null -> {
                    _partitionLevelTasks[partitionId] = ConcurrentLinkedQueue<CubeTask>().apply { add(task) }
                }
                else -> queue.add(task)
            }
        }
    }

    //自旋等待，直到从队列中取出记录或任务中心不可用
    internal fun removeRecord(task: CubeTask) {
        val queue = getQueue(task.partitionId) ?: throw RuntimeException()
        while (true) {
            val saveTask = queue.poll()?.also {
                // The worker takes tasks in channel order, which matches queue order, so the head
                // must be this task; if it is not, the IllegalArgumentException reaches
                // exceptionHandler.
                require(it == task)
            }
            if(saveTask != null || !_available) {
                break
            }
        }
    }

    private fun getQueue(partitionId :Int) : ConcurrentLinkedQueue<CubeTask>? {
        return when{
            partitionId == -1 -> cubeLevelTasks
            else -> _partitionLevelTasks[partitionId]
        }
    }

    internal suspend fun sendPartition(task: CubeTask) {
        // The first task for a partition creates its channel and worker and is sent directly to
        // the new channel.
        val channel = contextMap[task.partitionId] ?: run { createChannel(task.partitionId).also { it.send(task) };return }
        channel.channel.send(task)
    }

    private fun createChannel(partitionId : Int) : Channel<CubeTask>{
        // A capacity of 4096 means that sending a 4097th pending task for one partition suspends
        // until the worker takes one.
        val partitionChannel = Channel<CubeTask>(MAX_TASK_SIZE)
        val job1 = scope.launch(exceptionHandler) {
            for (element in partitionChannel) {
                // Once the scope is cancelled, a received task is neither invoked nor removed from
                // its queue.
                if (isActive) {
                    element.invoke()
                    removeRecord(element)
                }
            }
        }
        contextMap[partitionId] = CubeTaskContext(partitionChannel, job1)
        return partitionChannel
    }

    fun filterNum(partitionId: Int,predicate: (CubeTask) -> Boolean) :Int{
        // Returns 0 when the slot exists but no queue has been created for it yet.
        val partitionTasks = getQueue(partitionId) ?: return 0
        return partitionTasks.count(predicate)
    }

    private fun tryGetQueue(partitionId :Int) :ConcurrentLinkedQueue<CubeTask>?{
        return when{
            // Unlike getQueue, an id beyond the array gives null here rather than an index
            // exception.
            partitionId >= _partitionLevelTasks.size -> null
            partitionId == -1 -> cubeLevelTasks
            else -> _partitionLevelTasks[partitionId]
        }
    }

    fun cancelTask(partitionId: Int,predicate: (CubeTask) -> Boolean) {
        val queue = tryGetQueue(partitionId)?:return

        val stack = Stack<CubeTask>()
        queue.forEach {
            if (predicate(it)) {
                stack.push(it)
            }
        }
        // Popping reverses queue order, so later tasks are cancelled first and the head, which may
        // be running, is cancelled last.
        while (!stack.isEmpty()){
            val lastTask = stack.pop()
            // Tasks already at END are skipped, and for each cancelled task the calling thread
            // blocks, polling every 10 ms.
            if(lastTask.status != TaskStatus.END) {
                lastTask.cancelTask()
                //等待任务停止运行
                while (lastTask.status == TaskStatus.RUNNING){
                    Thread.sleep(10)
                }
            }
        }
    }
}
