/*
 * Keeps one long offset at a fixed byte position in a header buffer. The nested collection
 * reserves that long field through the builder, and OffsetMetadata reads and writes the same
 * position. A new header should go through initFile first so that the offset starts at -1.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder

class OffsetMetadata(private val headBuffer: IByteBuffer, private val offsetFieldIdx: Long) :
    IOffsetMetadata {

    /**
     * Takes the field position from the collection's reserved long field, so both sides use the
     * same slot.
     */
    constructor(headBuffer: IByteBuffer, headItems: OffsetHeadFieldCollection) : this(
        headBuffer,
        headItems.byteOffsetField.offset
    ) {

    }

    override var offset: Long
        get() = headBuffer.getLong(offsetFieldIdx)
        set(value) {
            headBuffer.putLong(offsetFieldIdx, value)
        }

    open class OffsetHeadFieldCollection(builder: HeadFieldCollectionBuilder) {
        val byteOffsetField: FileHeadField = builder.addLong()
        open fun initFile(fileHeadBuffer: IByteBuffer) {
            // -1 marks that no offset has been stored yet.
            fileHeadBuffer.putLong(byteOffsetField.offset, -1);
        }
    }
}
