/*
 * Wraps a MutableBitmap together with the offset and count metadata it was built from, so
 * MutableBitmapContainer.put can read and reset them; bitmap operations are forwarded unchanged.
 */
package kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap

import kd.bos.olapServer2.collections.IMutableListBoolean
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

class MutableBitmapX(
    private val bitmap: MutableBitmap,
    val offsetMetadata: IOffsetMetadata,
    val countMetadata: IListMetadata
) : IMutableBitmap {
    override fun flush() {
        bitmap.flush()
    }

    override fun get(index: Long): Long {
        return bitmap[index]
    }

    override fun set(index: Long, value: Long) {
        bitmap[index] = value
    }

    fun delete() {
        bitmap.delete()
    }

    fun createBitList(): IMutableListBoolean {
        return MutableListBoolean(bitmap)
    }
}
