/*
 * Stores unsigned int values for one segment in a shared IByteBuffer, starting at a fixed offset
 * and using the element width given by a DynamicSizeRange. Subclasses supply get, add, batchGet,
 * iteration and nextSegmentOffset. This base supplies clone for changing the width and two helpers
 * that read or write 1–4 byte values. clone reads every value through the subclass iterator,
 * zeroes the first two bytes at the offset, and builds an empty segment of the new width with
 * createInstance. It then re-adds each value, always continuing with the segment that add returns.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import kd.bos.olapServer2.common.toIntNoNegative
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res

sealed class RunLengthSegment(
                        internal var _buffer: IByteBuffer,
                        //段起始偏移
                        protected val _offset: Long,
                        protected val _currentAdapter: DynamicSizeRange,
                        protected var _count: Int) : Iterable<Int> {

    /**
     * 索引器
     *
     * @param index 下标
     * @return 索引处的值
     */
    public abstract operator fun get(index: Int): Int

    public val count: Int
        get() = _count

    /**
     * Appends a value and returns the segment to keep using, which callers must adopt because it
     * need not be this one; owner is passed so the segment can ask it to grow the buffer.
     */
    public abstract fun add(value: Int, owner: RunLengthMutableListInt): RunLengthSegment

    public open fun flush() {}

    public val offset: Long
        get() = _offset

    /**
     * 获取下一段的偏移
     *
     * @return 下一段的偏移
     */
    public abstract val nextSegmentOffset: Long

    /**
     * Builds an empty segment of the same kind at the same offset with the new width; clone calls
     * it only after the old values are copied out.
     */
    protected abstract fun createInstance(newSizeRange: DynamicSizeRange): RunLengthSegment

    /**
     *  声明为 Iterable<Int>, 以保证使用时进行装箱
     *  */
    override fun iterator(): Iterator<Int> =
        throw UnsupportedOperationException("Operation is not supported for read-only collection")

    /**
     * 类型升级时, 克隆段
     *
     * @param newSizeRange 新的大小范围
     * @param owner 所属列表
     * @return 返回克隆的段
     */
    public fun clone(newSizeRange: DynamicSizeRange,
                     owner: RunLengthMutableListInt): RunLengthSegment {
        // Values are copied to memory first because the new segment reuses the same offset and
        // overwrites the old bytes as it adds.
        val values = IntArray(_count)
        run {
            var i = 0
            val iterator = iterator()
            while (iterator.hasNext()) {
                values[i++] = iterator.next()
            }
        }
        //清除第一位 (0-1B)
        _buffer.putShort(_offset, 0.toShort())
        var newSegment = createInstance(newSizeRange)
        if (_count > 0) {
            // newSegment is reassigned on each add so that a replacement returned by add is used
            // for the remaining values.
            values.forEach { newSegment = newSegment.add(it, owner); }
        }
        return newSegment
    }

    /**
     * 批量获取值
     *
     * @param start  开始索引
     * @param end  结束索引(包含)
     * @param result 结果数组
     * @param destPos 结果开始索引
     */
    public abstract fun batchGet(start: Int,
                                end: Int,
                                result: IntArray,
                                destPos: Int = 0)

    /**
     * bytes is a caller-owned scratch array of at least 3 bytes, used only for the 3-byte case.
     * That case is assembled low byte first, so bytes 0x01, 0x02, 0x03 give 0x030201. Widths 1 and
     * 2 widen through toIntNoNegative, and any width other than 1–4 throws.
     */
    protected fun getIntValue(position: Long, intBytes: Int, bytes: ByteArray): Int =
        when (intBytes) {
            1 -> toIntNoNegative(_buffer.getByte(position))
            2 -> toIntNoNegative(_buffer.getShort(position))
            3 -> {
                _buffer.getByteArray(position, bytes, 0, 3)
                (bytes[0].toInt() and 0xff) or ((bytes[1].toInt() and 0xff) shl 8) or ((bytes[2].toInt() and 0xff) shl 16)
            }
            4 -> _buffer.getInt(position)
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }

    /**
     * Each width rejects values it cannot hold with require, for example 300 at width 1. The
     * 3-byte case writes the low byte first, mirroring getIntValue.
     */
    protected fun putIntValue(value: Int, position: Long, intBytes: Int, bytes: ByteArray) {
        when (intBytes) {
            1 -> {
                require(value in 0 until 256)
                _buffer.putByte(position, value.toByte())
            }
            2 -> {
                require(value in 0 until 65536)
                _buffer.putShort(position, value.toShort())
            }
            3 -> {
                require(value in 0 until 0x1000000)
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
                _buffer.putByteArray(position, bytes, 0, 3)
            }
            4 -> {
                require(value >= 0)
                _buffer.putInt(position, value)
            }
            else -> throw Res.getRuntimeException(Res.commonException_4)
        }
    }
}
