/*
 * Base for cancellable cube tasks tied to a partition. invoke() sets the status to RUNNING and
 * records the start time. It runs the subclass body only when the task is not cancelled and
 * canRun() allows it, then always calls finallyBlock() and marks the task END. Cancellation keeps
 * only the first throwable given. Each task takes a process-wide increasing id from a shared
 * counter, and its timestamps stay -1 until they are set.
 */
package kd.bos.olapServer2.asyncTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.ICancellable

abstract class CubeTask(
    /** 分区id  */
    val partitionId: Int,
    /** 任务类型  */
    val type: TaskType,
    val taskName: String = ""
) : ICancellable {

    /**
     * First cancellation cause; a non-null value is what makes isCancel true.
     */
    private var ex: Throwable? = null

    /** 任务唯一id  */
    val taskId: Long = taskIdCreator.incrementAndGet()

    /**
     * Stays -1 until the queueing side sets it; CubeTaskChartData rejects tasks that still hold
     * -1.
     */
    var enterQueueTime: Long = -1

    var startExecuteTime: Long = -1
        private set

    var endTime: Long = -1
        private set

    /** 任务状态  */
    @Volatile
    var status = TaskStatus.INIT
        private set

    /**
     * 是否可以执行该任务(子类可覆盖)
     */
    open fun canRun(): Boolean = true

    /** 具体的任务执行内容  */
    protected abstract fun run()

    /**
     * 执行任务内容
     */
    fun invoke() {

        try {
            status = TaskStatus.RUNNING
            startExecuteTime = System.currentTimeMillis()
            // A cancelled task still passes through RUNNING to END, with finallyBlock() called,
            // but run() is skipped.
            if (!isCancel && canRun()) {
                run()
            }
        } finally {
            finallyBlock()
            status = TaskStatus.END
            endTime = System.currentTimeMillis()
        }
    }

    /** 在某些任务需要finally内容时(子类可覆盖)  */
    open fun finallyBlock() {}

    /**
     * 中断任务 在下次执行invoke()时 中断该任务
     */
    fun cancelTask() {
        // Sets endTime ahead of invoke(), so a cancelled task that never ran still shows an end
        // time.
        endTime = System.currentTimeMillis()
        cancel()
    }

    override fun toString(): String {
        return "eventId=$taskId,partitionId=$partitionId,type=$type"
    }

    /**
     * Synchronized so that when cancellations race, only the first cause is kept and later ones
     * are dropped.
     */
    override fun cancel(ex: Throwable) {
        synchronized(this) {
            if (this.ex == null) {
                this.ex = ex
            }
        }
    }

    override val exception: Throwable?
        get() = ex

    override val isCancel: Boolean
        get() = ex != null

    override fun cancel() {
        super.cancel()
    }

    companion object {
        private val taskIdCreator = AtomicLong()
    }
}
