/*
 * Reads and writes the header of an unfixed-segment container, which holds the used content size
 * as a 4-byte int. Two shared field layouts differ only in the identifying string passed to the
 * builder, one for index files and one for main-data files.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.AbstractHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.AbstractMetadata
import kd.bos.olapServer2.memoryMappedFiles.FileHeadField
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

class UnFixedMetadata(
    headBuffer: IByteBuffer,
    headItems: UnFixedHeadFieldCollection,
    val segmentMaxByteSize: Int)
    : AbstractMetadata<UnFixedMetadata.UnFixedHeadFieldCollection>(headBuffer, headItems)
{
    companion object
    {
        val IndexUnFixedHeadItems = UnFixedHeadFieldCollection(
            HeadFieldCollectionBuilder.build("Sampleco Shrek OLAP Index UnFixed"))

        val MainDataUnFixedHeadItems = UnFixedHeadFieldCollection(
            HeadFieldCollectionBuilder.build("Sampleco Shrek OLAP MainData UnFixed"))
    }

    class UnFixedHeadFieldCollection(builder : HeadFieldCollectionBuilder)
        : AbstractHeadFieldCollection(builder)
    {
        /**
         * This field is added after the base collection's fields, and lastField returns it.
         */
        val sizeField = builder.addInt()

        override val lastField: FileHeadField
            get() = sizeField
    }

    /**
     * The header size is the head buffer's full capacity, and the containers pass it to the resize
     * strategy.
     */
    val headSize = headBuffer.capacity.toLong()

    var size: Long
        get() = headBuffer.getInt(headItems.sizeField.offset).toLongNoNegative()
        set(value)
        {
            // Values that do not fit in 32 unsigned bits are rejected, so 2^32 fails. Accepted
            // values are stored as their low 32 bits.
            require(value and 0xFFFFFFFF == value)
            headBuffer.putInt(headItems.sizeField.offset, value.toInt())
        }
}
