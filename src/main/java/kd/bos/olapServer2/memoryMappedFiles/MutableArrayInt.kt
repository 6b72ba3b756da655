/*
 * Keeps an int array in a resizable byte resource and reads and writes entries directly at index *
 * 4. Length changes stay in memory until flush. set, resize and fill mark the array dirty. flush
 * then copies the length to metadata and raises the version only when something changed, so a
 * caller must flush before metadata shows a new length.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableArrayInt
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.memoryMappedFiles.containers.ResizeStrategy
import kd.bos.olapServer2.tools.Res

/**
 * Fixed-length array of ints stored 4 bytes per entry. flush persists length and version to
 * metadata.
 */
class MutableArrayInt(
    private val metadata: IArrayMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableArrayInt, Flushable {

    private val resizeStrategy: ResizeStrategy get() = InfiniteResizeStrategy

    /**
     * res.resize replaces this buffer when the array grows, and later reads and writes go to the
     * new one.
     */
    private var entriesBuffer: IByteBuffer = res.contentBuffer

    override val length get() = _length
    private var _length: Long = metadata.length
    private var _dirty = false

    override operator fun get(index: Long): Int {
        DebugContext.rangeCheck(index, _length)
        // index shl 2 is index * 4, so index 3 reads bytes 12..15.
        return entriesBuffer.getInt(index shl 2)
    }

    override operator fun set(index: Long, value: Int) {
        DebugContext.rangeCheck(index, _length)
        entriesBuffer.putInt(index shl 2, value)
        // A set alone marks the array dirty, so the next flush raises the version even when the
        // length is unchanged.
        _dirty = true
    }

    override fun resize(newSize: Long) {
        // The bound keeps newSize shl 2 within the Long range.
        DebugContext.rangeCheck(newSize, Long.MAX_VALUE / 4)
        // Only grows. A smaller or equal size is ignored.
        if (newSize > _length) {
            // The strategy is asked for a capacity that holds newSize * 4 bytes. A negative answer
            // is turned into an exception, and the length is left unchanged.
            val newBytesSize = resizeStrategy.getNextCapacity(0, newSize shl 2)
            if (newBytesSize < 0) {
                throw Res.getNotSupportedException(Res.commonException_11, newSize shl 2)
            }
            if (entriesBuffer.capacity < newBytesSize) {
                // The buffer is replaced only when it is too small. A larger capacity is reused.
                entriesBuffer = res.resize(newBytesSize)
            }
            _length = newSize
            _dirty = true
        }
    }

    override fun fill(value: Int) {
        when (value) {
            // 0 and -1 are filled over the whole byte range at once, because all-zero bytes read
            // as int 0 and all-0xFF bytes read as int -1. Any other value is written one int at a
            // time.
            0 -> entriesBuffer.clearData(0, _length shl 2)
            -1 -> entriesBuffer.fill(0, _length shl 2, -1)
            else -> {
                val buffer = this.entriesBuffer
                for (i in 0 until _length) {
                    buffer.putInt(i shl 2, value)
                }
            }
        }
        _dirty = true
    }

    /**
     * With nothing changed since the last flush, the metadata is not touched.
     */
    override fun flush() {
        if (_dirty) {
            metadata.length = _length
            metadata.version++
            _dirty = false
        }
    }
}
