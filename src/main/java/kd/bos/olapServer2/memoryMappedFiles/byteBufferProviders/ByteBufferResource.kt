package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kotlin.math.max

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection

/**
 * A file of the DefaultByteBufferProvider: the head (headFields.nextOffset bytes) at the start,
 * the content after it. The content buffer covers the whole file after the head; resize grows the
 * file through the shared MappedFile.
 */
internal class ByteBufferResource(
    private val file: FileInfo,
    private val mappedFile: MappedFile,
    override val isReadOnly: Boolean
) : IByteBufferResource {

    /**
     * -1 until open: the content position is only known from the head.
     */
    @Volatile
    private var _headSize: Long = -1L

    @Volatile
    private var _contentBuffer: IByteBuffer? = null

    private val headSize: Long
        get() {
            val headSize = _headSize
            if (headSize < 0) throw NotSupportedException()
            return headSize
        }

    override fun open(headFields: IHeadFieldCollection): IByteBuffer {
        val headSize = headFields.nextOffset
        // A new file is only written to by a writable resource.
        val readonly = isReadOnly && file.getLength() > 0
        val headBuffer = mappedFile.map(0L, headSize, readonly)
        file.open(headFields, headBuffer)
        file.clearLengthCache()
        _headSize = headSize
        _contentBuffer = null
        return headBuffer
    }

    override val length: Long
        get() = max(file.getLength(), mappedFile.maxMappedCapacity)

    override val contentBuffer: IByteBuffer
        get() = _contentBuffer ?: mapContentBuffer(0L)

    /**
     * Maps the content over the whole file after the head, at least minSize bytes; the file grows
     * in 4 KB steps.
     */
    @Synchronized
    private fun mapContentBuffer(minSize: Long): IByteBuffer {
        val headSize = this.headSize
        val fileContentSize = length - headSize
        val contentSize = if (minSize > fileContentSize) {
            require(!isReadOnly)
            Bits.roundTo4096(headSize + minSize) - headSize
        } else {
            max(fileContentSize, 0L)
        }
        val buffer = mappedFile.map(headSize, contentSize, isReadOnly && minSize <= fileContentSize)
        file.clearLengthCache()
        _contentBuffer = buffer
        return buffer
    }

    override fun resize(minSize: Long): IByteBuffer {
        val old = _contentBuffer
        if (old != null && old.capacity >= minSize) return old
        return mapContentBuffer(minSize)
    }

    override fun force() {
        mappedFile.force()
    }

    override fun toString(): String = "ByteBufferResource : ${file.file}"
}
