/*
 * Stores one long, dataVersion, in a file head. Its collection registers that single long on the
 * builder and marks it as the last field, and the property reads and writes it directly through
 * the head buffer at that offset.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class DataVersionMetadata internal constructor(
    headBuffer: IByteBuffer,
    headItems: DataHeadFieldCollection
)
    : AbstractMetadata<DataVersionMetadata.DataHeadFieldCollection>(
    headBuffer, headItems
) {
    class DataHeadFieldCollection internal constructor(builder: HeadFieldCollectionBuilder) :
        AbstractHeadFieldCollection(builder) {
        val dataVersionField = builder.addLong()

        override val lastField: FileHeadField get() = dataVersionField

        // Every file type version is accepted.
        override fun checkSupportedFileTypeVersion(fileTypeVersion: Byte) {
        }
    }

    /**
     * Values go to the head buffer unchanged, with no range or ordering check, so zero or a
     * negative number is stored as is.
     */
    var dataVersion: Long
        get() = headBuffer.getLong(headItems.dataVersionField.offset)
        set(value) {
            headBuffer.putLong(headItems.dataVersionField.offset, value)
        }
}
