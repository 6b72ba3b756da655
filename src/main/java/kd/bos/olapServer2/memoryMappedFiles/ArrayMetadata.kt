package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Array length and version kept in a file head: the length is a long right after the head's
 * version.
 */
class ArrayMetadata(headBuffer: IByteBuffer, headItems: ArrayHeadFieldCollection)
    : AbstractMetadata<ArrayMetadata.ArrayHeadFieldCollection>(headBuffer, headItems), IArrayMetadata {

    open class ArrayHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {

        val lengthField = builder.addLong()

        override val lastField: FileHeadField get() = lengthField
    }

    override var length: Long
        get() = headBuffer.getLong(headItems.lengthField.offset)
        set(value) {
            headBuffer.putLong(headItems.lengthField.offset, value)
        }
}
