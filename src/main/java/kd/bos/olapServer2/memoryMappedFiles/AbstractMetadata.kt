/*
 * Base for metadata kept in a file head buffer. On construction it only checks that the buffer is
 * large enough for every head field. It exposes version as a long read from and written straight
 * to the buffer at versionField's offset.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getRuntimeException

/**
 * 抽象的元数据对象
 * 内置版本控制
 */
abstract class AbstractMetadata<T: AbstractHeadFieldCollection>(protected val headBuffer: IByteBuffer, protected val headItems: T)
    : IChangeVersionMetadata {

    init {
        checkFile(headItems, headBuffer)
    }

    private fun checkFile(items: T, fileHeadBuffer: IByteBuffer) {
        // Only the size is verified here; the type name and format byte are not read.
        if (fileHeadBuffer.capacity < items.nextOffset) {

            throw Res.abstractMetadataException_1.getRuntimeException(items.fileType)
        }
    }

    private val fileType get() = headItems.fileType

    override var version: Long
        get() = headBuffer.getLong(headItems.versionField.offset)
        set(value) {
            headBuffer.putLong(headItems.versionField.offset, value)
        }

    override fun toString() = "${javaClass} : $fileType"
}
