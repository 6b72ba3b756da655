/*
 * Stores fixed 20-byte records in a memory-mapped list. Each record holds an object id, a field id
 * and a 32-bit chain link that is read back as a long, plus an 8-byte slot at offset 12. The inner
 * virtual list exposes that slot as a separate list of longs. Both views share row indices and the
 * row count, so a record and its long always sit in the same row.
 */
package kd.bos.olapServer2.memoryMappedFiles.xObjects

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.AbstractMutableList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListXObjectEntry(
    metadata: XObjectEntryMetadata,
    res: IDynamicByteBufferResource
) : AbstractMutableList<XObjectEntry>(metadata, res) {

    /**
     * Reads the record into an entry the caller owns instead of allocating a new one, so one
     * object can be reused across calls; index must be below count.
     */
    fun fill(index: Long, entry: XObjectEntry) {
        require(index in 0 until count)
        val pos = index * EntryBytes
        val buf = buffer
        entry.objectId = buf.getInt(pos)
        entry.fieldId = buf.getInt(pos + 4)
        entry.next = buf.getInt(pos + 8).toLong()
    }

    /**
     * Rewrites only the link field, and the long must fit in 32 bits because it is stored as an
     * int.
     */
    fun setEntryNext(index: Long, next: Long) {
        require(next in Int.MIN_VALUE..Int.MAX_VALUE)
        buffer.putInt(index * EntryBytes + 8, next.toInt())
    }

    override val entryBytes: Long
        get() = EntryBytes

    override fun readValue(pos: Long) =
        XObjectEntry(
            buffer.getInt(pos),
            buffer.getInt(pos + 4),
            buffer.getInt(pos + 8).toLong()
        )

    override fun updateValue(pos: Long, value: XObjectEntry) {
        val buf = buffer
        buf.putInt(pos, value.objectId)
        buf.putInt(pos + 4, value.fieldId)
        // Only -1, which marks the end of a chain or of the free list, or a non-negative row index
        // can be stored here.
        require(value.next in -1..Int.MAX_VALUE)
        buf.putInt(pos + 8, value.next.toInt())
    }

    override fun addValue(pos: Long, value: XObjectEntry) =
        updateValue(pos, value)

    fun createListLong(): IMutableCanSetListLong =
        MutableVirtualListLong()

    private inner class MutableVirtualListLong : IMutableCanSetListLong {

        override fun get(index: Long) =
            buffer.getLong(index * EntryBytes + 12)

        override fun set(index: Long, value: Long) {
            buffer.putLong(index * EntryBytes + 12, value)
        }

        // Writes into the last existing row rather than growing the list, so the record must be
        // added first; the returned index then equals that record's index.
        override fun add(value: Long): Long =
            (count - 1).let { index ->
                buffer.putLong(index * EntryBytes + 12, value)
                return index
            }

        override val count
            get() = this@MutableListXObjectEntry.count
    }

    companion object {
        private const val EntryBytes = 20L // po.next should be saved in the int32
    }
}
