/*
 * Maps non-negative long ids to MutableListLongEntry slots, using each id as its own hash code.
 * getOrAddMetadata and tryGetMetadata turn a slot index into a pair of live views over that slot's
 * count and offset, so callers edit the stored entry through them. Entries created by getOrAdd
 * start with offset -1 and count 0. addMetadata instead copies the current offset and count from
 * the views it is given.
 */
package kd.bos.olapServer2.memoryMappedFiles.longDictionary

import kd.bos.olapServer2.collections.AbstractMutableMapLong
import kd.bos.olapServer2.collections.IAddEntryFunctionLong
import kd.bos.olapServer2.collections.IMutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata

internal class MutableMapLong(buckets: IMutableArrayLong,private val entries: MutableListLongEntry)
    : AbstractMutableMapLong<LongEntry>(buckets,entries)
{
    private val _addEntryFunction = AddEntryFunction()

    fun getOrAddMetadata(id: Long): Pair<IListMetadata, IOffsetMetadata>
    {
        require(id >= 0);
        val index0 = this.getOrAdd(id,_addEntryFunction)
        // A negative result encodes the slot as -index - 1; for example, -4 decodes to slot 3.
        val index = if (index0 < 0) -index0 - 1 else index0

        return Pair(entries.getSegmentMetadata(index),entries.getOffsetMetadata(index))
    }

    fun tryGetMetadata(id: Long): Pair<IListMetadata, IOffsetMetadata>?
    {
        require(id >= 0);
        val index = this.getKeyIndex(id)
        if (index < 0) return null
        return Pair(entries.getSegmentMetadata(index),entries.getOffsetMetadata(index))
    }

    fun addMetadata(id: Long, value: Pair<IListMetadata, IOffsetMetadata>): Boolean
    {
        require(id >= 0);
        val index = super.add(id) { key, hashcode ,next->
            require(key == hashcode)
            // The views are read once here, so later changes to the source views do not reach this
            // entry.
            entries.add(LongEntry(hashcode, next, value.second.offset, value.first.count))
        }
        return index>=0
    }

    private inner class AddEntryFunction: IAddEntryFunctionLong
    {
        override fun invoke(key: Long,hashcode: Long,next:Long): Long
        {
            // Keys are stored as their own hash code, and getKey in the entry list reads that
            // field back as the key.
            require(key == hashcode)
            return entries.add(LongEntry(hashcode, next, -1, 0))
        }
    }
}
