/*
 * Shows a byte range as a fixed-size array of ints, 4 bytes each, read and written through Bits.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.collections.IMutableArrayInt
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

internal class IntArrayByteBuffer(private val bytes: ByteArray, private val byteOffset: Int, private val byteLength: Int) : IMutableArrayInt {
    constructor(bytes: ByteArray):this(bytes, 0, bytes.size)

    override val length: Long get() = size.toLong()
    /**
     * Trailing bytes are dropped, so a byteLength of 10 gives 2 ints.
     */
    private val size: Int get() = byteLength / 4

    override fun get(index: Long): Int {
        return get(index.toInt())
    }

    operator fun get(index: Int): Int {
        // Bounds are checked against the int count, not the backing array.
        require(index in 0 until size)
        val offset = byteOffset + index * 4
        return Bits.getIntB(bytes, offset)
    }

    override fun set(index: Long, value: Int) {
        set(index.toInt(), value)
    }

    operator fun set(index: Int, value: Int) {
        require(index in 0 until size)
        val offset = byteOffset + index * 4
        Bits.putIntB(value, bytes, offset)
    }

    override fun fill(value: Int) {
        when(value) {
            // Every byte of 0 or -1 is the same, so a byte fill gives the same ints faster.
            0 -> bytes.fill(0, byteOffset, byteOffset + byteLength)
            -1 -> bytes.fill(-1, byteOffset, byteOffset + byteLength)
            else -> {
                for (i in 0 until size) {
                    this[i] = value
                }
            }
        }
    }

    override fun resize(newSize: Long) {
        // The size is fixed by the byte range given at construction.
        throw NotSupportedException()
    }

    fun toIntArray(): IntArray {
        return IntArray(size){this[it]}
    }

    val isEmpty: Boolean get() = size == 0

    /**
     * The second argument is a count, not an end index. Each element is bounds-checked through
     * get.
     */
    fun copyOfRange(startIndex: Int, length: Int): IntArray {
        return IntArray(length){this[startIndex + it]}
    }
}
