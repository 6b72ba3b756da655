/*
 * Maps the four counters of a dynamic int list onto fixed offsets of a mapped file head. The
 * nested collection reserves the offsets once, through the builder, and writes the empty-list
 * values into a new file. Every property reads or writes the head buffer directly, so nothing is
 * cached and a set value is seen at once by any later read.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Dynamic int list metadata kept in a file head: the two, three and four byte range starts and the
 * count, as longs after the head's version. A new file has no wider range (-1) and count 0.
 */
class DynamicIntMetadata(headBuffer: IByteBuffer, headItems: DynamicIntHeadFieldCollection)
    : AbstractMetadata<DynamicIntMetadata.DynamicIntHeadFieldCollection>(headBuffer, headItems), IDynamicIntMetadata {

    /**
     * The builder hands out offsets in declaration order, so the three starts and the count lie 8
     * bytes apart in that order.
     */
    class DynamicIntHeadFieldCollection(builder: HeadFieldCollectionBuilder) : AbstractHeadFieldCollection(builder) {

        val twoByteStartField = builder.addLong()
        val threeByteStartField = builder.addLong()
        val fourByteStartField = builder.addLong()
        val countField = builder.addLong()

        override val lastField: FileHeadField get() = countField

        /**
         * The base head is written first, and then these four fields are set to the empty-list
         * state.
         */
        override fun initFile(fileHeadBuffer: IByteBuffer) {
            super.initFile(fileHeadBuffer)
            // Readers such as ImmutableListDynamicInt build their ranges only when count > 0, so
            // these -1 starts are never read while the list is empty.
            fileHeadBuffer.putLong(twoByteStartField.offset, -1)
            fileHeadBuffer.putLong(threeByteStartField.offset, -1)
            fileHeadBuffer.putLong(fourByteStartField.offset, -1)
            fileHeadBuffer.putLong(countField.offset, 0)
        }
    }

    override var count: Long
        get() = headBuffer.getLong(headItems.countField.offset)
        set(value) {
            headBuffer.putLong(headItems.countField.offset, value)
        }

    override var twoByteStart: Long
        get() = headBuffer.getLong(headItems.twoByteStartField.offset)
        set(value) {
            headBuffer.putLong(headItems.twoByteStartField.offset, value)
        }

    override var threeByteStart: Long
        get() = headBuffer.getLong(headItems.threeByteStartField.offset)
        set(value) {
            headBuffer.putLong(headItems.threeByteStartField.offset, value)
        }

    override var fourByteStart: Long
        get() = headBuffer.getLong(headItems.fourByteStartField.offset)
        set(value) {
            headBuffer.putLong(headItems.fourByteStartField.offset, value)
        }
}
