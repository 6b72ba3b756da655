/*
 * Keeps start and validCount as two longs in a mapped file head and goes to the buffer on every
 * access, so no value is cached.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Start and valid count of a list whose leading entries are kept elsewhere, both stored as longs
 * after the head's version.
 */
class LargeSegmentMetadata(headBuffer: IByteBuffer, headItems: LargeSegmentHeadFieldCollection)
    : AbstractMetadata<LargeSegmentMetadata.LargeSegmentHeadFieldCollection>(headBuffer, headItems), IValidListMetadata {

    class LargeSegmentHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {

        /**
         * Added before validCountField, so start lies 8 bytes ahead of it.
         */
        val startField = builder.addLong()

        val validCountField = builder.addLong()

        override val lastField: FileHeadField get() = validCountField
    }

    override var start: Long
        get() = headBuffer.getLong(headItems.startField.offset)
        set(value) {
            // A negative value throws before anything is written, which leaves the head unchanged.
            require(value >= 0)
            headBuffer.putLong(headItems.startField.offset, value)
        }

    override var validCount: Long
        get() = headBuffer.getLong(headItems.validCountField.offset)
        set(value) {
            // Same check as start: validCount stays at 0 or above.
            require(value >= 0)
            headBuffer.putLong(headItems.validCountField.offset, value)
        }
}
