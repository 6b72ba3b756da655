/*
 * Presents several byte buffers as one long-addressed buffer by splitting each position into a
 * container index (the high 32 bits) and an offset inside that container (the low 32 bits). Every
 * container except the last must hold exactly 2^32 bytes, so the split lines up with container
 * boundaries. Single-value accessors and atomic operations go to exactly one container. Array,
 * copy, clear and fill operations first check their ranges and then walk forward through
 * consecutive containers. Each container gets the part of the range that fits, and the rest
 * continues at offset 0 of the next container.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

/**
 * _containers is used in array order: container i covers positions i*2^32 up to (i+1)*2^32 - 1.
 */
class BigDynamicByteBuffer(private val _containers: Array<IByteBuffer>): IByteBuffer {
    companion object {
        /**
         * Size in bytes of each non-final container (4294967296), the same 2^32 that
         * containerIndex and offsetInContainer split positions on.
         */
        private const val FileSize = 1L shl 32

        private fun checkBounds(off: Long, len: Long, size: Long) {
            // ORing the four values leaves the sign bit set if any of them is negative, so one
            // comparison catches a negative offset or length, an off+len that overflowed, and a
            // range ending past size; e.g. off=3, len=5, size=6 gives size-(off+len) = -2 and
            // throws.
            if (off or len or (off + len) or (size - (off + len)) < 0) throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, off, len, size, size)
        }

        private fun checkBounds(off: Int, len: Int, size: Int) {
            // Int counterpart for checking offsets into Kotlin primitive arrays; it uses the same
            // sign-bit trick, and an off+len above Int.MAX_VALUE wraps negative and throws.
            if (off or len or (off + len) or (size - (off + len)) < 0) throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, off, len, size, size)
        }
    }

    private val _capacity: Long

    init {
        // At least two containers are required.
        require(_containers.size > 1)

        // Capacity is (n-1) full containers plus the last one; e.g. three containers with the last
        // holding 1000 bytes give 2*4294967296 + 1000 = 8589935592.
        _capacity = ((0 until _containers.size - 1).fold(0L) { acc, i ->
            require(_containers[i].capacity == FileSize) // 所有文件都必须是一样大的，除了最后一个外
            acc + FileSize
        }) + _containers[_containers.size - 1].capacity
    }

    override val capacity: Long
        get() = _capacity

    private fun containerIndex(position: Long): Int {
        // Unsigned shift keeps the high 32 bits; e.g. position 4294967300 (2^32+4) maps to
        // container 1.
        return (position ushr 32).toInt()
    }

    private fun offsetInContainer(position: Long): Long {
        // Low 32-bit mask; for 4294967300 this gives offset 4 in container 1.
        return position and ((1L shl 32) - 1)
    }

    private fun checkIndex(i: Long, nb: Long): Long {
        // Compares nb against _capacity - i rather than adding i + nb, so a huge nb cannot
        // overflow into a passing value; the returned value is the unchanged i.
        if (i < 0 || nb > _capacity - i) throw Res.getIndexOutOfBoundsException(Res.abstractByteBufferException_2, i, nb, _capacity, capacity)
        return i
    }
    /**
     * Scalar get/put calls are routed to the single container chosen by the high bits, at the
     * offset from the low bits, with no range check at this level.
     */
    override fun getByte(position: Long): Byte {
        return _containers[containerIndex(position)].getByte(offsetInContainer(position))
    }

    override fun putByte(position: Long, value: Byte) {
        _containers[containerIndex(position)].putByte(offsetInContainer(position), value)
    }

    override fun getChar(position: Long): Char {
        return _containers[containerIndex(position)].getChar(offsetInContainer(position))
    }

    override fun putChar(position: Long, value: Char) {
        _containers[containerIndex(position)].putChar(offsetInContainer(position), value)
    }

    override fun getShort(position: Long): Short {
        return _containers[containerIndex(position)].getShort(offsetInContainer(position))
    }

    override fun putShort(position: Long, value: Short) {
        _containers[containerIndex(position)].putShort(offsetInContainer(position), value)
    }

    override fun getInt(position: Long): Int {
        return _containers[containerIndex(position)].getInt(offsetInContainer(position))
    }

    override fun putInt(position: Long, value: Int) {
        _containers[containerIndex(position)].putInt(offsetInContainer(position), value)
    }

    override fun getLong(position: Long): Long {
        return _containers[containerIndex(position)].getLong(offsetInContainer(position))
    }

    override fun putLong(position: Long, value: Long) {
        return _containers[containerIndex(position)].putLong(offsetInContainer(position), value)
    }

    override fun putIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        // Validates the slice of the source array first, then converts the int count to bytes (4
        // per int) for the target-range check.
        checkBounds(offset, length, value.size)
        var offset = offset
        val size = length.toLong() shl 2
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            // idx moves to the next container on each pass, so a range that crosses k boundaries
            // touches k+1 consecutive containers.
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                // 获取需填充的buffer的最大长度
                val newLength = (usingSize shr 2).toInt()
                // Example: position = 2^32-8 and length 5 gives 20 bytes; container 0 has 8 bytes
                // left, so it takes 2 ints and rem drops to 12; container 1 then takes the
                // remaining 3 ints starting at pos 0.
                container.putIntArray(pos, value, offset, newLength)

                offset += newLength

                // Every container after the first is written from its start, because ranges are
                // contiguous across container boundaries.
                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                val newLength = (rem shr 2).toInt()
                container.putIntArray(pos, value, offset, newLength)

                offset += newLength

                break
            }
        }
    }


    override fun putLongArray(position: Long, value: LongArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset
        // Same walk as putIntArray, but each long is 8 bytes, so byte space is converted to
        // element counts with shr 3.
        val size = length.toLong() shl 3
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                // 获取需填充的buffer的最大长度
                val newLength = (usingSize shr 3).toInt()
                // Writes only the longs that fit in this container; offset then moves past them in
                // the source array.
                container.putLongArray(pos, value, offset, newLength)

                offset += newLength

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                val newLength = (rem shr 3).toInt()
                container.putLongArray(pos, value, offset, newLength)

                offset += newLength

                break
            }
        }
    }

    override fun getByteArray(position: Long, value: ByteArray) {
        // Reads enough bytes to fill the whole destination array.
        getByteArray(position, value, 0, value.size)
    }

    override fun getByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset
        val size = length.toLong()
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                // Byte arrays need no scaling: byte space left in the container equals the element
                // count taken from the array.
                container.getByteArray(pos, value, offset, usingSize.toInt())

                offset += usingSize.toInt()

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                container.getByteArray(pos, value, offset, rem.toInt())
                offset += rem.toInt()

                break
            }
        }
    }

    override fun getIntArray(position: Long, value: IntArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset
        // Integer.BYTES is 4, so this is the same byte conversion as shl 2 in putIntArray.
        val size = length.toLong() * Integer.BYTES
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                // Byte space left in the container is divided by 4 to get the number of ints read
                // from this container.
                container.getIntArray(pos, value, offset, usingSize.toInt() / Integer.BYTES)

                offset += usingSize.toInt() / Integer.BYTES

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                container.getIntArray(pos, value, offset, rem.toInt() / Integer.BYTES)
                offset += rem.toInt() / Integer.BYTES

                break
            }
        }
    }

    override fun putByteArray(position: Long, value: ByteArray) {
        // Writes the whole source array starting at position.
        putByteArray(position, value, 0, value.size)
    }

    override fun putByteArray(position: Long, value: ByteArray, offset: Int, length: Int) {
        checkBounds(offset, length, value.size)
        var offset = offset
        val size = length.toLong()
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                container.putByteArray(pos, value, offset, usingSize.toInt())

                offset += usingSize.toInt()

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                container.putByteArray(pos, value, offset, rem.toInt())
                offset += rem.toInt()

                break
            }
        }
    }

    override fun copy(position: Long, value: IByteBuffer) {
        // Copies the entire capacity of the source buffer, starting at its offset 0.
        copy(position, value, 0, value.capacity)
    }

    override fun copy(position: Long, value: IByteBuffer, offset: Long, length: Long) {
        // The source range is checked against the source buffer's capacity, and the target range
        // against this buffer's capacity.
        checkBounds(offset, length, value.capacity)
        var offset = offset
        checkIndex(position, length)

        var idx = containerIndex(position)
        var rem = length
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                // The source offset advances by the same byte count handed to each container, so
                // the source is read as one contiguous run.
                container.copy(pos, value, offset, usingSize)

                offset += usingSize

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                container.copy(pos, value, offset, rem)
                offset += rem

                break
            }
        }
    }

    override fun slice(position: Long, size: Long): IByteBuffer {
        // Slicing is not available on the combined buffer and always throws.
        throw NotSupportedException()
    }

    override fun clearData() {
        // Clears every container in array order.
        _containers.forEach {
            it.clearData()
        }
    }

    override fun clearData(position: Long, size: Long) {
        // Clears a byte range with the same container walk as the array methods, but without any
        // source offset to advance.
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                container.clearData(pos, usingSize)

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接清理当前容器即可
                container.clearData(pos, rem)

                break
            }
        }
    }

    override fun fill(position: Long, size: Long, value: Byte) {
        // Sets size bytes starting at position to value, splitting the range at container
        // boundaries.
        checkIndex(position, size)

        var idx = containerIndex(position)
        var rem = size
        var pos = offsetInContainer(position)
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            // 不够放，需放入多个buffer中

            if (usingSize < rem) {
                container.fill(pos, usingSize, value)

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                container.fill(pos, rem, value)

                break
            }
        }
    }

    /**
     * Generic form of the container walk: after the range check, action receives each container
     * with its local start pos and the byte count len for that container; the value the action
     * returns is discarded.
     */
    private inline fun <R> inlineEachAll(position: Long, size: Long, action: (container: IByteBuffer, pos: Long, len: Long) -> R) {
        checkIndex(position, size)

        var idx = containerIndex(position)
        var pos = offsetInContainer(position)
        var rem = size
        while (rem > 0) {
            val container = _containers[idx++]
            // 当前可承载最大空间
            val usingSize = container.capacity - pos
            if (usingSize < rem) {
                action(container, pos, usingSize)

                pos = 0 // 从头再来
                rem -= usingSize
            } else {
                // 直接放入当前容器即可
                action(container, pos, rem)
                break
            }
        }
    }

    /**
     * Volatile reads and compare-and-set go to one container only, so the value is handled
     * entirely by that container at the local offset.
     */
    override fun getLongVolatile(position: Long): Long {
        return _containers[containerIndex(position)].getLongVolatile(offsetInContainer(position))
    }

    override fun getIntVolatile(position: Long): Int {
        return _containers[containerIndex(position)].getIntVolatile(offsetInContainer(position))
    }

    /**
     * Compares and sets an Int at the local offset of the chosen container, returning that
     * container's result.
     */
    override fun compareAndSet(position: Long, expect: Int, update: Int): Boolean {
        return _containers[containerIndex(position)].compareAndSet(offsetInContainer(position), expect, update)
    }

    override fun compareAndSet(position: Long, expect: Long, update: Long): Boolean {
        return _containers[containerIndex(position)].compareAndSet(offsetInContainer(position), expect, update)
    }
}
