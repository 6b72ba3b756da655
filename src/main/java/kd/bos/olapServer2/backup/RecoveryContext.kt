/*
 * Holds per-cube state for a recovery task: one lazily created CubeWorkspace shared by all
 * callers, a worker thread count sized from processors, free memory and partition count, and a
 * factory for LZMA decoders that read compressed backup streams.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.InputStream

import kd.bos.olapServer2.common.availableProcessors
import kd.bos.olapServer2.common.readByteArray
import kd.bos.olapServer2.storages.AbstractCubeWorkspace
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res

import kotlin.math.max
import kotlin.math.min

class RecoveryContext(val cubePath: String, val cubeName: String):AbstractTaskContext() {
    /**
     * Double-checked lazy creation: the volatile field is read without a lock, and the lock guards
     * only the first construction, so every caller gets the same workspace.
     */
    val cubeWorkspace: CubeWorkspace
        get() {
            _cubeWorkspace?.also { return it }
            return synchronized(this) {
                _cubeWorkspace ?: CubeWorkspace(cubePath).also { _cubeWorkspace = it }
            }
        }

    @Volatile
    private var _cubeWorkspace: CubeWorkspace? = null

    fun getRealWorkspace(partitionName: String): AbstractCubeWorkspace = cubeWorkspace.partitionWorkspaces.getOrCreate(partitionName)

    override val threadSize: Int
        get() {
            // For example, 16 processors and 1 GB of free memory give max(min(8, 4), 1) = 4
            // threads; the outer max means at least one thread is always returned.
            val threadSize = max(min(availableProcessors / 2, (Runtime.getRuntime().freeMemory() / (256L * 1024 * 1024)).toInt()), 1) // 每个线程，根据数据的大小，内存应该有256M以上，作为一个系数可控制。
            // Reads the backing field rather than the getter, so asking for the thread size never
            // creates the workspace; before it exists, the cap falls back to 8.
            val maxSize = _cubeWorkspace?.partitionWorkspaces?.maxPartitionSize ?: -1
            return if (maxSize > 0) {
                min(maxSize, threadSize)
            } else {
                min(threadSize, 8) // 如果没有分区信息，那么认为最多不超过8个分区；
            }
        }

    override val contextTaskName: String
        get() = "RecoveryThread_$cubeName"


    override fun close() {
        // The workspace is closed only if this context is still open, which avoids closing it
        // twice when close is called again.
        if (!isClosed()) _cubeWorkspace?.let { it.close() }
        super.close()
    }

    companion object {
        fun createDecoder(inputStream: InputStream): Decoder {
            val decoder = Decoder()
            val properties = ByteArray(5)
            // Reads the 5-byte LZMA properties header and leaves the stream at the start of the
            // compressed data; a short read or rejected properties throws.
            if (inputStream.readByteArray(properties, 0, 5) != 5) throw RuntimeException(Res.cubeRecoveryException_4)
            if (!decoder.SetDecoderProperties(properties)) throw RuntimeException(Res.cubeRecoveryException_5)
            return decoder
        }
    }

}
