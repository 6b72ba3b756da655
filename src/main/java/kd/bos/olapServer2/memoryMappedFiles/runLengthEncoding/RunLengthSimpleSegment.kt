/*
 * Keeps a segment uncompressed, with values laid back to back at a fixed width from _offset, so
 * element i sits at _offset + i × width. add writes past the last element and asks the owning list
 * to resize when the write would pass the buffer capacity. get and the iterator read single
 * elements through the base helpers. batchGet reads a whole range with one byte-array call and
 * decodes it low byte first. createInstance builds an empty simple segment at the same offset,
 * which the base clone uses when the width changes.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

import kotlin.collections.IntIterator

internal class RunLengthSimpleSegment
            (buffer: IByteBuffer, offset: Long, currentAdapter: DynamicSizeRange, count: Int)
                : RunLengthSegment(buffer, offset, currentAdapter, count) {

    //元素byte大小
    private val _intBytes: Int = _currentAdapter.elementByteSize

    // Scratch space for 3-byte reads and writes, reused so each call does not allocate.
    private val _bytes: ByteArray = ByteArray(3)

    override fun get(index: Int): Int {
        // Only indexes below the current count are readable.
        require(index in 0 until _count)
        return getIntValue(_offset + index * _intBytes, _intBytes, _bytes)
    }

    override fun add(value: Int, owner: RunLengthMutableListInt): RunLengthSegment {
        // Example: with offset 100, count 5 and width 2, the new value goes at 110.
        val valuePos = _offset + _count * _intBytes
        //自动增长缓冲区
        if (valuePos + _intBytes > _buffer.capacity) {
            // The owner is asked for room up to the byte just past the new element.
            owner.resize(valuePos + _intBytes)
        }
        putIntValue(value, valuePos, _intBytes, _bytes)
        // The count rises only after the write, so a value rejected by require leaves the count
        // unchanged.
        _count++
        return this
    }

    // The next segment begins right after the last stored element, so this value moves with every
    // add.
    override val nextSegmentOffset: Long get() = _offset + _count * _intBytes


    private inner class ValueIterator : IntIterator() {

        private var _i = 0

        override fun nextInt(): Int = this@RunLengthSimpleSegment[_i++]

        /**
         * hasNext reads the live _count, so values added during iteration are also returned.
         */
        override fun hasNext(): Boolean = _i in 0 until _count
    }

    override fun iterator(): Iterator<Int> = ValueIterator()

    override fun createInstance(newSizeRange: DynamicSizeRange): RunLengthSegment =
        RunLengthSimpleSegment(_buffer, _offset, newSizeRange, 0)

    override fun batchGet(start: Int,
                          end: Int,
                          result: IntArray,
                          destPos: Int) {
        // end is inclusive, so start 3 and end 5 give 3 elements; a buffer of 4 bytes per element
        // fits every width.
        val elementCount = end - start + 1
        val bytes = ByteArray(elementCount * 4)
        val position = _offset + start * _intBytes
        when (_intBytes) {
            1 -> {
                _buffer.getByteArray(position, bytes, 0, elementCount)
                for (i in 0 until elementCount) {
                    result[i + destPos] = bytes[i].toInt() and 0xff
                }
            }
            2 -> {
                _buffer.getByteArray(position, bytes, 0, elementCount * 2)
                var byteIndex = 0
                for (i in 0 until elementCount) {
                    // Two bytes are combined low byte first and then widened the same way get does
                    // for width 2.
                    result[i + destPos] =
                        toIntNoNegative(
                                ((bytes[byteIndex].toInt() and 0xff) or ((bytes[byteIndex + 1].toInt() and 0xff) shl 8))
                                        .toShort())
                    byteIndex += 2
                }
            }
            3 -> {
                _buffer.getByteArray(position, bytes, 0, elementCount * 3)
                var byteIndex = 0
                for (i in 0 until elementCount) {
                    result[i + destPos] =
                        (bytes[byteIndex].toInt() and 0xff) or ((bytes[byteIndex+1].toInt() and 0xff) shl 8) or ((bytes[byteIndex+2].toInt() and 0xff) shl 16)
                    byteIndex += 3
                }
            }
            4 -> {
                _buffer.getByteArray(position, bytes, 0, elementCount * 4)
                var byteIndex = 0
                for (i in 0 until elementCount) {
                    // Four bytes are combined low byte first, from lowest to highest byte.
                    result[i + destPos] =
                        (bytes[byteIndex].toInt() and 0xff) or ((bytes[byteIndex+1].toInt() and 0xff) shl 8) or ((bytes[byteIndex+2].toInt() and 0xff) shl 16) or ((bytes[byteIndex+3].toInt() and 0xff) shl 24)
                    byteIndex += 4
                }
            }
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }
}
