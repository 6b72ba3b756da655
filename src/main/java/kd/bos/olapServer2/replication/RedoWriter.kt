/*
 * Hands out fixed 8 KiB redo pages from a ring of `count` buffer slots to concurrent writers and
 * flushes finished pages in LSN order on a dedicated worker thread. A writer claims a page and
 * slot with markOccupy, fills the slot, then calls markMergeBuffer to mark it FINISH and wake the
 * worker. The worker syncs the contiguous run of FINISH slots starting at flushNext and records
 * each page in masterLSNContext.flushLSN. forceSync and close block until enough pages are flushed
 * and rethrow any failure the worker stored.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.util.concurrent.locks.LockSupport

import kd.bos.olapServer2.collections.SpinWait
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits
import kd.bos.olapServer2.tools.Res

/**
 * 写事务log管的理器
 */
class RedoWriter(
        private val masterLSNContext: MasterLSNContext,
        private val count: Int,
        private val sync: (index: Int) -> Unit
) : Closeable {

    private val work = Worker(RedoWriter::class.java.name)
    /**
     * Slot states cycle from EMPTY to OCCUPY in markOccupy, to FINISH in markMergeBuffer, and back
     * to EMPTY once the worker has synced the slot.
     */
    private val availableBuffer = Array(count) { WriteState.EMPTY }
    @Volatile
    private var takeNext: Long
    @Volatile
    private var flushNext: Long
    @Volatile
    private var syncFailure: Throwable? = null
    /**
     * Bytes covered by the ring: with count 4 this is 32768, so at most four claimed pages can be
     * waiting for a flush.
     */
    private val fullLength = count * 8 * 1024

    init {
        takeNext = masterLSNContext.currentPage
        flushNext = this.takeNext
        work.priority = Thread.MAX_PRIORITY
        work.start()
    }

    private fun noticeSync() {
        LockSupport.unpark(work)
    }

    enum class WriteState {
        EMPTY,
        OCCUPY,
        FINISH,
    }

    /**
     * 标记一个buffer是有效的
     */
    fun markMergeBuffer(index: Int) {
        availableBuffer[index] = WriteState.FINISH
        noticeSync()
    }

    fun markOccupy(): Pair<Long, Int> {
        val oldValue = this.takeNext
        // A full ring and a CAS lost to another caller both yield (-1, -1), and the caller must
        // retry.
        if (oldValue - this.flushNext >= this.fullLength) {
            return Pair(-1L, -1)
        }
        val newValue = LSNUtil.nextPageLSN(oldValue)
        lateinit var pair: Pair<Long, Int>
        if (this.compareAndSet(oldValue, newValue)) {
            // The index comes from the claimed LSN, not the new one, so it names the slot the
            // caller will fill.
            val index = this.toIndex(oldValue)
            this.availableBuffer[index] = WriteState.OCCUPY
            this.masterLSNContext.currentPage = this.takeNext
            pair = Pair(oldValue, index)
        } else {
            pair = Pair(-1L, -1)
        }
        return pair
    }

    private fun compareAndSet(expectedValue: Long, newValue: Long): Boolean {
        return Bits.unsafe.compareAndSwapLong(this, takeNextOffset, expectedValue, newValue)
    }

    private fun forceFlush() {
       try {
           val offset = this.findFlushOffset()
           this.syncRedoData(offset)
           // Clearing the failure lets later forceSync calls succeed once a sync works again.
           this.syncFailure = null
       } catch (t: Throwable) {
           this.syncFailure = t
           OlapLogger.info(Res.format(Res.redoWriterInfo_1, t.message))
       }
    }

    private fun syncRedoData(offset: Int) {
        for (i in 0 until offset) {
            val index = this.toIndex(this.flushNext)
            this.sync.invoke(index)
            this.masterLSNContext.flushLSN = this.flushNext
            // The slot is freed only after sync returns; if sync throws, flushNext stays put and
            // the same page is retried on the next pass.
            this.availableBuffer[index] = WriteState.EMPTY
            this.flushNext = LSNUtil.nextPageLSN(this.flushNext)
        }
    }

    private fun findFlushOffset(): Int {
        var offset = 0
        // Counting stops at the first slot that is not FINISH, so a finished page waits behind any
        // earlier unfinished one and flushes stay in LSN order.
        for (i in this.flushNext until this.takeNext step (8 * 1024)) {
            if (this.availableBuffer[this.toIndex(i)] == WriteState.FINISH) {
                ++offset
            } else {
                break
            }
        }
        return offset
    }

    fun forceSync(syncPoint: Long) {
        SpinWait.spinUntil {
            // flushLSN holds the start LSN of the last synced page, so this waits until that page
            // reaches syncPoint.
            return@spinUntil if (this.masterLSNContext.flushLSN < syncPoint) {
                this.syncFailure?.let { throw RuntimeException(it) }
                this.noticeSync()
                false
            } else {
                true
            }
        }
    }

    override fun close() {
        SpinWait.spinUntil {
            // The drain wait also ends once a sync failure is stored; that failure is rethrown
            // after the worker stops.
            return@spinUntil if (this.takeNext != this.flushNext && this.syncFailure == null) {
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
        this.syncFailure?.let { throw RuntimeException(it) }
    }

    private fun toIndex(lsn: Long): Int {
        // Shifting by 13 gives the 8 KiB page number; with count 4, LSN 40960 is page 5 and maps
        // to slot 1.
        return ((lsn shr 13) % this.count).toInt()
    }

    private inner class Worker(name: String) : Thread(name) {
        @Volatile
        var isStop = false
        override fun run() {
            var spinForWeight = 0L
            var yieldRevNum = 0
            while (true) {
                if (this.isInterrupted) {
                    this.isStop = true
                    break
                }
                if (this@RedoWriter.takeNext != this@RedoWriter.flushNext) {
                    this@RedoWriter.forceFlush()
                    spinForWeight = 0L
                    yieldRevNum = 0
                } else {
                    // When idle the worker spins 100 rounds, then yields each round, and after
                    // more than 10 yields parks until noticeSync unparks it; the counters reset
                    // only after a flush.
                    if (++spinForWeight > 100L) {
                        Thread.`yield`()
                        ++yieldRevNum
                    }
                    if (yieldRevNum > 10){
                        LockSupport.park(this)
                    }
                }
            }
        }
    }

    companion object {
        private val takeNextOffset = Bits.unsafe.objectFieldOffset(RedoWriter::class.java.getDeclaredField("takeNext"))
    }
}
