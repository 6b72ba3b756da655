/*
 * Caches the header and content mappings of one mapped resource and hands out slices of the
 * content mapping. The header is mapped once at a fixed size. Content requests are rounded to 4K
 * and served from the existing mapping while it is large enough; otherwise the content is mapped
 * again. _validCapacity records how much of the current content mapping is in use, and bytes
 * beyond it are zeroed before they are handed out again.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.common.ParallelTaskManager

import kotlin.math.max
import kotlin.math.min

class ResourceCacheItem(private val _mappedFile: IMappedResource) {


    val validFileLength: Long get() = headBufferSize + _validCapacity
    val headBufferSize: Long get() = fileHeadBuffer?.capacity ?: 0
    val contentBufferSize: Long get() = contentBuffer?.capacity ?: 0

    /**
     * Zeroes the header, then zeroes and keeps only the content that fits in the minimum capacity.
     * For example, with a 4096-byte header, 16384 - 4096 = 12288 content bytes are kept, capped at
     * the content capacity.
     */
    fun resetBeforeReuse() {
        fileHeadBuffer?.clearData()
        contentBuffer?.let {
            val contentSize = min(it.capacity, max(InitMinCapacity - headBufferSize, 0L))
            if (contentSize > 0) {
                it.clearData(0L, contentSize)
            }
            _validCapacity = contentSize
        }
    }

    private var _fileLengthCache = -1L
    private var _fileHeaderLengthCache = -1L
    private var _validCapacity = 0L// contentBuffer.capacity可能不够用，所以 contentBuffer 需要重新创建。但是已存在的class仍然引用之前的 contentBuffer。 _validCapacity 就是表示当前 contentBuffer 可以用的长度。

    private var fileHeadBuffer: IByteBuffer? = null
    private var contentBuffer: IByteBuffer? = null
    private var lastTranId = 0L

    var releaseTime = 0L

    /**
     * A header that is already mapped must be requested with the same size; the require fails
     * otherwise.
     */
    fun mapFileHeadBuffer(size: Long): IByteBuffer {
        return fileHeadBuffer?.let {
            require(it.capacity == size)
            return it
        } ?: createFileHeadBuffer(size)
    }

    private fun createFileHeadBuffer(size: Long): IByteBuffer {
        return _mappedFile.map(0, size, false).apply {
            fileHeadBuffer = this
            _fileHeaderLengthCache = size
        }
    }

    /**
     * 4k对齐，因为逻辑对齐看上去省内存。文件最多还是4G
     */
    private fun calcAlignmentSize(
        requiredSize: Long,
        headerSize: Long,
        defaultMaxValue: Long = MAX_BUFFER_SIZE
    ): Long {
        // Requests up to 16384 bytes get 16384. Larger requests round up to a 4K multiple, for
        // example (20000 + 4095) & ~4095 = 20480, capped at MAX_BUFFER_SIZE plus headerSize.
        return if (requiredSize <= InitMinCapacity) InitMinCapacity else min(
            (requiredSize + Alignment_By_4K_Mask).and(Alignment_By_4K_Mask_INV),
            defaultMaxValue + headerSize
        )
    }

    fun mapContentBuffer(position: Long, minSize: Long): IByteBuffer {
        // Passing position as the header size caps the content part at MAX_BUFFER_SIZE. The
        // content size is the aligned total minus position.
        val requiredContentSize = calcAlignmentSize(position + minSize, position) - position
        contentBuffer?.let {
            if (requiredContentSize > _validCapacity) {
                // Bytes between the old valid length and the new required size may hold stale
                // data, so they are zeroed. The range is bounded by the cached file length minus
                // position.
                val endPos = min(requiredContentSize, _fileLengthCache - position)
                if (_validCapacity < endPos) {
                    it.clearData(_validCapacity, endPos - _validCapacity)
                }
            }
            // Serves the request from the existing mapping when it is large enough; otherwise a
            // new mapping is created.
            if (it.capacity >= requiredContentSize) {
                return it.slice(0, requiredContentSize).also {
                    _validCapacity = requiredContentSize
                }
            }
        }

        return createContentBuffer(position, requiredContentSize)
    }

    private fun createContentBuffer(position: Long, minSize: Long): IByteBuffer {
        return _mappedFile.map(position, minSize, false).let { mapped ->
            contentBuffer = mapped
            _validCapacity = minSize
            // The cached file length is the header size plus the new content capacity.
            _fileLengthCache = headBufferSize + mapped.capacity
            if (headBufferSize > 0) {
                // The header is mapped again at its existing size, which replaces fileHeadBuffer.
                createFileHeadBuffer(headBufferSize)
            }
            mapped.slice(0, minSize)
        }
    }

    fun force(){
        // Stores the id returned by ParallelTaskManager.put, so the next call passes it in again.
        lastTranId = ParallelTaskManager.put(lastTranId) { }
    }

    fun closeAndDelete() {
        _mappedFile.delete()
    }

    val isMemoryCache: Boolean get() = _mappedFile is MappedMemory

    override fun toString(): String {
        return "CacheByteBufferResource : $_mappedFile"
    }

    companion object {
        const val MAX_BUFFER_SIZE = 4L * 1024 * 1024 * 1024;

        const val InitMinCapacity = 16L * 1024;

        /**
         * 4K对齐
         */
        private const val Alignment_By_4K = 1L.shl(12)

        const val Alignment_By_4K_Mask = Alignment_By_4K - 1

        const val Alignment_By_4K_Mask_INV = Alignment_By_4K_Mask.inv()
    }
}
