/*
 * Reserves variable-size regions of a redo log inside 8 KiB pages held in a ring of `count`
 * buffers, and flushes whole pages in LSN order on a worker thread. markOccupy advances takeNext
 * by CAS and returns the page start LSN, slot index and byte position, raising that slot's writer
 * count; markMergeBuffer lowers the count and wakes the worker when it reaches zero. The worker
 * syncs the run of pages from flushNext that have no writers left, stopping before the page
 * takeNext is in. forceSync and close push takeNext to a page boundary so a partly filled page can
 * be flushed.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport

import kd.bos.olapServer2.collections.SpinWait
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

/**
 * 写事务log管的理器
 */
class RedoWriterV2(
        private val masterLSNContext: MasterLSNContext,
        private val count: Int,
        private val sync: (index: Int) -> Unit
) : Closeable {

    private val work = Worker(RedoWriter::class.java.name)
    /**
     * Per-slot count of reservations not yet merged; zero means the page may be flushed.
     */
    private val availableBuffer = Array(count) { AtomicInteger(0) }
    @Volatile
    private var takeNext: Long
    @Volatile
    private var flushNext: Long
    @Volatile
    private var syncFailure: Throwable? = null
    private val fullLength = count * 8 * 1024

    init {
        takeNext = masterLSNContext.currentPage
        flushNext = this.takeNext
        work.priority = Thread.MAX_PRIORITY
        work.start()
    }

    private fun noticeSync() {
        // While the worker is active it is already polling, so it is unparked only during its
        // parked phase.
        if (!work.isActive) {
            LockSupport.unpark(work)
        }
    }

    private fun toIndex(lsn: Long): Int {
        return ((lsn shr 13) % this.count).toInt()
    }

    fun markMergeBuffer(index: Int) {
        val count = this.availableBuffer[index].decrementAndGet()
        if (count <= 0) {
            this.noticeSync()
        }
    }

    fun markOccupy(size: Int): Triple<Long, Int, Int> {
        require(size > 0)
        val oldValue = this.takeNext
        if ( oldValue + size - this.flushNext > this.fullLength) {
            //可能要空间不足， 请重试
            return NOT_OCCUPY
        }
        val pageStartLsn = LSNUtil.pageLSN(oldValue)
        val nextPageStartLsn = LSNUtil.nextPageLSN(oldValue)
        val remaining = nextPageStartLsn - oldValue
        val index = this.toIndex(pageStartLsn)
        val nextIndex = this.toIndex(nextPageStartLsn)
        val currentBufferCount = this.availableBuffer[index]

        //和log write header对应的大小
        val headerSize = 22
        if (remaining >= size) {
            val newValue = oldValue + size
            val position: Int
            val realNewValue: Long
            // A reservation of 100 at page start 16384 gets position 22 and moves takeNext to
            // 16506; a following reservation of 50 gets position 122 and moves it to 16556.
            if (oldValue == pageStartLsn) {
                position = headerSize
                realNewValue = newValue + headerSize
            } else {
                position = (oldValue - pageStartLsn).toInt()
                realNewValue = newValue
            }
            // The count is raised before the CAS so the worker cannot see zero on a page whose
            // reservation has just been won; a lost CAS undoes it.
            currentBufferCount.incrementAndGet()
            return if (this.compareAndSet(oldValue, realNewValue)) {
                this.masterLSNContext.currentPage = this.takeNext
                Triple(pageStartLsn, index, position)
            } else {
                currentBufferCount.decrementAndGet()
                NOT_OCCUPY
            }
        } else {
            //需要进位了
            if (nextPageStartLsn - this.flushNext >= this.fullLength) {
                //可能要空间不足， 请重试
                return NOT_OCCUPY
            }
            // The unused tail of the page is skipped: from 16506 with size 8100, remaining is
            // 8070, so takeNext becomes 32698 and the data lands at position 22 of page 24576.
            val newValue = oldValue + remaining + headerSize + size
            val nextBufferCount = this.availableBuffer[nextIndex]
            nextBufferCount.incrementAndGet()
            return if (this.compareAndSet(oldValue, newValue)) {
                this.masterLSNContext.currentPage = this.takeNext
                Triple(nextPageStartLsn, nextIndex, headerSize)
            } else {
                nextBufferCount.decrementAndGet()
                NOT_OCCUPY
            }
        }
    }

    private fun compareAndSet(expectedValue: Long, newValue: Long): Boolean {
        return Bits.unsafe.compareAndSwapLong(this, takeNextOffset, expectedValue, newValue)
    }

    private fun forceFlush() {
        try {
            val offset = this.findFlushOffset()
            this.syncRedoData(offset)
            this.syncFailure = null
        } catch (t: Throwable) {
            this.syncFailure = t
            OlapLogger.info(Res.format(Res.redoWriterInfo_2, t.message))
        }
    }

    private fun syncRedoData(offset: Int) {
        for (i in 0 until offset) {
            val index = this.toIndex(this.flushNext)
            this.sync.invoke(index)
            this.masterLSNContext.flushLSN = this.flushNext
            this.flushNext = LSNUtil.nextPageLSN(this.flushNext)
        }
    }

    private fun findFlushOffset(): Int {
        var offset = 0
        // The range ends at the page holding takeNext, so the page still being filled is not
        // flushed until takeNext leaves it.
        for (i in this.flushNext until LSNUtil.pageLSN(this.takeNext) step (8 * 1024)) {
            if (this.availableBuffer[this.toIndex(i)].get() == 0) {
                ++offset
            } else {
                break
            }
        }
        return offset
    }

    fun forceSync(syncPoint: Long) {
        // Moving takeNext past the page holding syncPoint makes that partly filled page eligible
        // for flushing instead of waiting on other writers to move on.
        this.repairTakeNext(syncPoint)
        SpinWait.spinUntil {
            return@spinUntil if (this.masterLSNContext.flushLSN < syncPoint) {
                this.syncFailure?.let { throw RuntimeException(it) }
                this.noticeSync()
                false
            } else {
                true
            }
        }
    }

    private fun repairTakeNext(syncPoint: Long) {
       while (true) {
           val oldValue = this.takeNext
           // Loops until takeNext lies on a page after syncPoint; a lost CAS only means another
           // caller moved takeNext, so the value is simply reread.
           if (LSNUtil.pageLSN(oldValue) > syncPoint) {
               break
           }
           val newValue = LSNUtil.nextPageLSN(oldValue)
           this.compareAndSet(oldValue, newValue)
           this.masterLSNContext.currentPage = this.takeNext
       }
    }

    override fun close() {
        SpinWait.spinUntil {
            val oldValue = this.takeNext
            // A takeNext inside a page is moved to the next page boundary so the last partial page
            // can drain.
            if (oldValue % (8 * 1024) != 0L) {
                repairTakeNext(oldValue)
            }
            // The wait also ends once a sync failure is stored.
            if (this.takeNext != this.flushNext && this.syncFailure == null) {
                this.noticeSync()
                false
            } else {
                true
            }
        }
        this.work.interrupt()
        SpinWait.spinUntil {
            return@spinUntil if (!this.work.isStop) {
                this.noticeSync()
                false
            } else {
                true
            }
        }
    }

    private inner class Worker(name: String) : Thread(name) {
        @Volatile
        var isStop = false
        @Volatile
        var isActive = true
        override fun run() {
            var spinForWeight = 0L
            var yieldRevNum = 0
            var nextSleepMills: Long = 1
            while (true) {
                if (this.isInterrupted) {
                    this.isStop = true
                    break
                }
                if (this@RedoWriterV2.takeNext != this@RedoWriterV2.flushNext) {
                    this@RedoWriterV2.forceFlush()
                    spinForWeight = 0L
                    yieldRevNum = 0
                    nextSleepMills = 1
                } else {
                    if (++spinForWeight > 100L) {
                        Thread.`yield`()
                        ++yieldRevNum
                    }
                    // After more than 8192 idle yields the worker parks with a timeout that starts
                    // at 1 ms and doubles up to 60 s, so it rechecks even without a wake-up;
                    // isActive is false only around the park.
                    if (yieldRevNum > 8 * 1024){
                        val timeToPark = TimeUnit.MILLISECONDS.toNanos(nextSleepMills)
                        this.isActive = false
                        LockSupport.parkNanos(this, timeToPark)
                        nextSleepMills *= 2
                        if (nextSleepMills > 60L * 1000) {
                            nextSleepMills = 60L * 1000
                        }
                        this.isActive = true
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Shared result for a full ring or a lost CAS; callers retry on it.
         */
        private val NOT_OCCUPY = Triple(-1L, -1, -1)
        private val takeNextOffset = Bits.unsafe.objectFieldOffset(RedoWriterV2::class.java.getDeclaredField("takeNext"))
    }
}
