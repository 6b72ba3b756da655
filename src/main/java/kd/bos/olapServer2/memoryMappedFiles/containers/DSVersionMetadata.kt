/*
 * Stores one long, dsVersion, in a file head. Its collection registers that long on a
 * HeadFieldCollectionBuilder and marks it as the last field, and the property reads and writes it
 * directly at that offset. Opening a file fails when the file's type version is newer than the
 * supported default.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

class DSVersionMetadata(
    headBuffer: IByteBuffer,
    headItems: DSLSNHeadFieldCollection
)
    : AbstractMetadata<DSVersionMetadata.DSLSNHeadFieldCollection>(
    headBuffer, headItems
) {
    class DSLSNHeadFieldCollection internal constructor(builder: HeadFieldCollectionBuilder) :
        AbstractHeadFieldCollection(builder) {
        val dsVersionField = builder.addLong()

        override val lastField: FileHeadField get() = dsVersionField

        /**
         * Equal or older type versions pass. For example, with a default of 1, a file reporting 2
         * throws abstractMetadataException_2, while 0 or 1 is accepted.
         */
        override fun checkSupportedFileTypeVersion(fileTypeVersion: Byte) {
            if(fileTypeVersion > defaultFileTypeVersion)
                throw Res.getRuntimeException(Res.abstractMetadataException_2,
                    fileTypeVersion, defaultFileTypeVersion)
        }
    }

    /**
     * Writes are stored without any comparison to the previous value, so the version can move
     * backwards.
     */
    var dsVersion: Long
        get() = headBuffer.getLong(headItems.dsVersionField.offset)
        set(value) {
            headBuffer.putLong(headItems.dsVersionField.offset, value)
        }
}
