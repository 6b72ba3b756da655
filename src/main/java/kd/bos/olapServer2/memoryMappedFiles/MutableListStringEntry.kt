/*
 * Stores fixed-size hash entries whose value slot holds a long offset into a string heap, and
 * turns those offsets back into strings. Each 16-byte entry keeps an int hashcode at byte 0, an
 * int next link at byte 4 and the long offset at byte 8. Writes go through one shared string list,
 * and reads borrow a separate list instance; both lists see the entry buffer through
 * MutableVirtualListOffset. createEntry adds the string first and takes its offset from
 * lastOffset, and addValue later stores that offset in the entry.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ConcurrentInstance
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IMutableHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny

class MutableListStringEntry(metadata: IListMetadata, res: IDynamicByteBufferResource, heap: IMutableHeapByteContainer): AbstractMutableListEntryInRow<String, LongEntry>(metadata, res) {
    private val virtualListOffset = MutableVirtualListOffset()
    private val _stringList4Write = MutableCanSetListAny(virtualListOffset, heap, Encoding.create(false))

    // Readers borrow their own list instance so concurrent reads don't share state
    private val _stringList4Read = ConcurrentInstance { MutableCanSetListAny(virtualListOffset, heap, Encoding.create(false)) }

    override fun getValue(index: Long): String {
        val stringList = _stringList4Read.borrow()
        val res = stringList[index] as String
        _stringList4Read.release(stringList)
        return res
    }

    /**
     * Empty keys are rejected here, while remove writes an empty string over an existing slot.
     */
    override fun createEntry(key: String, hashcode: Long, next: Long): LongEntry {
        require(key.isNotEmpty())
        _stringList4Write.add(key)
        // lastOffset holds whatever value the list passed to MutableVirtualListOffset.add during
        // the add above; the entry's offset slot itself is written only later, by addValue.
        return LongEntry(hashcode, next, virtualListOffset.lastOffset)
    }

    override fun readCore(pos: Long, hashcode: Long, next: Long): LongEntry{
        return LongEntry(hashcode, next, buffer.getLong(pos + 2 * 4L))
    }

    override val entryBytes: Long
        get() = 8 + 8L

    override fun getEntryHashcode(index: Long): Long{
        // For example, entry 3 starts at byte 48, so its hashcode is read at byte 48, its next
        // link at byte 52 and its offset at byte 56.
        return buffer.getInt(index * entryBytes) .toLong()
    }

    override fun getEntryNext(index: Long): Long{
        return buffer.getInt(index * entryBytes + 4).toLong()
    }

    override fun setEntryNext(index: Long, next: Long) {
        require(next <= Int.MAX_VALUE && next >= Int.MIN_VALUE)
        buffer.putInt(index * entryBytes + 4, next.toInt())
    }

    override fun readValue(pos: Long): LongEntry{
        return readCore(pos, buffer.getInt(pos).toLong(), buffer.getInt(pos + 4).toLong())
    }

    override fun updateValue(pos: Long, value: LongEntry){
        throw NotSupportedException()
    }

    override fun addValue(pos: Long, value: LongEntry) {
        // Hashcode and next are stored as 4-byte ints, so values outside the Int range are
        // rejected rather than truncated.
        require(value.hashCode <= Int.MAX_VALUE && value.hashCode >= Int.MIN_VALUE) { "Error hash: ${value.hashCode}"}
        require(value.next <= Int.MAX_VALUE && value.next >= Int.MIN_VALUE)
        buffer.putInt(pos, value.hashCode.toInt())
        buffer.putInt(pos + 4L, value.next.toInt())
        buffer.putLong(pos + 8, value.value)
    }

    fun remove(index: Long){
        _stringList4Write[index] = ""
    }

    // Presents the value slot of each entry as a long list holding the string heap offsets
    private inner class MutableVirtualListOffset: IMutableCanSetListLong{
        var lastOffset = -1L

        override val count: Long
            get() = this@MutableListStringEntry.count

        override fun get(index: Long): Long{
           return this@MutableListStringEntry.buffer.getLong(index * this@MutableListStringEntry.entryBytes + 8)
        }

        override fun set(index: Long, value: Long){
            this@MutableListStringEntry.buffer.putLong(index * this@MutableListStringEntry.entryBytes + 8, value)
        }

        /**
         * Nothing is written to the buffer here; the offset is only remembered in lastOffset, and
         * the returned index is the current entry count.
         */
        override fun add(value: Long): Long{
            lastOffset = value
            return this@MutableListStringEntry.count
        }
    }

}
