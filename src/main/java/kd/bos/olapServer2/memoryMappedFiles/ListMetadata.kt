package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * List count and version kept in a file head: the count is a long right after the head's version.
 */
open class ListMetadata<T : ListMetadata.ListHeadFieldCollection>(headBuffer: IByteBuffer, headItems: T)
    : AbstractMetadata<T>(headBuffer, headItems), IListMetadata {

    open class ListHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {

        val countField = builder.addLong()

        override val lastField: FileHeadField get() = countField
    }

    override var count: Long
        get() = headBuffer.getLong(headItems.countField.offset)
        set(value) {
            headBuffer.putLong(headItems.countField.offset, value)
        }
}
