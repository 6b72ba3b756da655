/*
 * Appends non-negative ints to a list whose element width grows from 1 to 4 bytes as larger values
 * arrive, while earlier elements keep the width they were written with. Each width change adds a
 * range starting at the current count and records that start in metadata at once. The last range
 * gives the position of every new element. The count reaches metadata only on flush.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.tools.Res

/**
 * 可变的动态整数列表。
 */
open class MutableListDynamicInt @JvmOverloads constructor(metadata: IDynamicIntMetadata, res: IDynamicByteBufferResource) : ImmutableListDynamicInt(metadata, res), IMutableListInt, Flushable {

    private var _lastRange: DynamicSizeRange
    private var _maxValue: Int

    init {
        if (_count == 0L) {
            // With -1, the first add on an empty list always passes through resizeBytes, which
            // picks the width from the value.
            _maxValue = -1
            _lastRange = DynamicSizeRange(0, 1, 99, 0)
        } else {
            _lastRange = ranges[ranges.count - 1]

            // A reopened list resumes at the width of its last range, and _maxValue is the first
            // value that width cannot hold.
            _maxValue = when (_lastRange.elementByteSize) {
                1 -> 1 shl 8
                2 -> 1 shl 16
                3 -> 1 shl 24
                4 -> Int.MAX_VALUE
                else -> throw Res.getRuntimeException(Res.commonException_4)
            }
        }
    }

    override fun add(value: Int): Long {
        require(value >= 0)

        // Widths only grow: once _maxValue is set, a smaller value never reaches resizeBytes, so a
        // range is never narrowed.
        if (value >= _maxValue) {
            resizeBytes(value)
        }
        val index = _count
        val bytes = _bytes

        val pos = _lastRange.getElementPosition(index)
        // Checks for 4 bytes whatever the width, so a write of any width fits.
        if (pos + 4 > _buffer.capacity) {
            resize(pos + 4)
        }

        when (_lastRange.elementByteSize) {
            1 -> _buffer.putByte(pos, value.toByte())
            2 -> _buffer.putShort(pos, value.toShort())
            // The low three bytes go into the scratch array and are then written together.
            3 -> {
                // Little Endian
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                _buffer.putByteArray(pos, bytes, 0, 3)
            }
            4 -> _buffer.putInt(pos, value)
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
        // The count moves only after the value has been written.
        _count = index + 1
        return index
    }

    private fun resize(minCapacity: Long) {
        val capacity = _buffer.capacity

        if (capacity < minCapacity) {
            val newSize = DefaultResizeStrategy.getNextCapacity(0, minCapacity)
            _buffer = res.resize(newSize)
        }
    }

    private fun resizeBytes(value: Int) {
        val elementSize = when (value) {
            in 0..255 -> 1
            in 256..65535 -> 2
            in 65536..16777215 -> 3
            in 16777216..Int.MAX_VALUE -> 4
            else -> throw Res.getRuntimeException(Res.commonException_5, value)
        }

        if (elementSize == _lastRange.elementByteSize) {
            // 无需调整。
            return
        }

        // For example, with a count of 10 in the 1-byte range and a value of 300, a 2-byte range
        // begins at element 10 and twoByteStart becomes 10.
        ranges.add(_count, elementSize)
        _lastRange = ranges[ranges.count - 1]

        when (_lastRange.elementByteSize) {
            1 -> _maxValue = 1 shl 8
            2 -> {
                _maxValue = 1 shl 16
                metadata.twoByteStart = _count
            }
            3 -> {
                _maxValue = 1 shl 24
                metadata.threeByteStart = _count
            }
            4 -> {
                _maxValue = Int.MAX_VALUE
                metadata.fourByteStart = _count
            }
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }

    override fun flush() {
        metadata.count = _count
    }
}
