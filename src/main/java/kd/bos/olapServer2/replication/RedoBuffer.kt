/*
 * Keeps a ring of 2048 redo pages and lets RedoWriterV2 decide where each record goes, while the
 * writer flushes a page, chosen by ring index, through the sync callback.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import java.nio.ByteBuffer

class RedoBuffer(masterLSNContext: MasterLSNContext, sync: (rp: RedoPage) -> Unit) : Closeable {
    private val count = 2048
    private val ringArray = Array(count) { WritedRedoPage() }
    private val rw = RedoWriterV2(masterLSNContext, count) { ringArray[it].flush(sync) }

    override fun close() {
        rw.close()
    }

    /**
     * 强制占用页面空间写入src并合并，返回写入页面的LSN
     */
    internal fun forceMerge(src: ByteBuffer): Long {
        val bufferSize = src.remaining()
        // A record larger than 8170 bytes fails here with IllegalArgumentException.
        require(bufferSize <= 8170)

        // 反复尝试占用，直到拿到有效的页面LSN
        var info = rw.markOccupy(bufferSize)
        // A first value of -1 means no slot was granted, so the call retries at once until it gets
        // an LSN, a page index and an offset.
        while (info.first == -1L) {
            info = rw.markOccupy(bufferSize)
        }

        val redoPage = ringArray[info.second]
        redoPage.writeByteBuffer(info.third, src, bufferSize, info.first)
        rw.markMergeBuffer(info.second)
        return info.first
    }

    internal fun forceSync(syncPoint: Long) {
        rw.forceSync(syncPoint)
    }
}
