/*
 * Keeps arbitrary values as encoded longs in listLong. When an encoded value is positive and its
 * payload is longer than six bytes, the payload bytes go into heap and the heap offset is merged
 * into the long with OR. get reverses this using ImmutableListAny.getLength and getByteOffset. One
 * ctx is reused by add, set and get as the encode and decode buffer, so calls on an instance must
 * not overlap.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong

class MutableCanSetListAny(
    private val listLong: IMutableCanSetListLong,
    private val heap: IMutableHeapByteContainer,
    private val encoding: IEncoding
) : IMutableCanSetList<Any?>, Flushable {

    private val ctx = EncodeContext()

    override fun add(value: Any?): Long {
        val newIndexValue = encoding.encode(value, ctx)
        if (newIndexValue > 0 && ctx.len > 6) {
            val offset = heap.add(ctx.current, ctx.len)
            // A negative heap offset is turned into a RuntimeException here instead of being
            // stored.
            if (offset >= 0) {
                return listLong.add(offset or newIndexValue)
            } else {
                throwExceed4GBException()
            }
        }
        return listLong.add(newIndexValue)
    }

    override fun set(index: Long, value: Any?) {
        // Before the new value is written, the old heap bytes are released whenever the old entry
        // has a payload longer than six bytes.
        val oldIndexValue = listLong.get(index)
        val oldLength = ImmutableListAny.getLength(oldIndexValue)
        if (oldIndexValue >= 0 && oldLength > 6) {
            heap.remove(ImmutableListAny.getByteOffset(oldIndexValue), oldLength)
        }
        val newIndexValue = encoding.encode(value, ctx)
        if (newIndexValue > 0 && ctx.len > 6) {
            val offset = heap.add(ctx.current, ctx.len)
            if (offset >= 0) {
                listLong.set(index, offset or newIndexValue)
            } else {
                throwExceed4GBException()
            }
        } else {
            listLong.set(index, newIndexValue)
        }
    }

    private fun throwExceed4GBException() {
        throw RuntimeException("File size exceeds 4 GB")
    }

    override fun flush() {
        (listLong as? Flushable)?.flush()
        (heap as? Flushable)?.flush()
    }

    override fun get(index: Long): Any? {
        val indexValue = listLong.get(index)
        // A non-positive long decodes from itself alone. A positive one with length up to six
        // holds its bytes inline. Otherwise heap.get copies the bytes into ctx for decoding.
        return if (indexValue <= 0) encoding.decode(indexValue) else {
            val len = ImmutableListAny.getLength(indexValue)
            if (len <= 6) {
                encoding.decode(indexValue, len)
            } else {
                heap.immutableObject.get(ImmutableListAny.getByteOffset(indexValue), len, ctx)
                encoding.decode(indexValue, ctx.current, ctx.len)
            }
        }
    }

    override val count
        get() = listLong.count
}
