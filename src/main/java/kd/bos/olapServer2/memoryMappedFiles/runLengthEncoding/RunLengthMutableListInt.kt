/*
 * Adds appending to the run-length Int list. add puts each non-negative value into the segment for
 * the current count. It opens a new array-layout segment every 65536 elements and widens the
 * element byte size when a value reaches the current limit. The live tail segment sits in
 * _currentSegment, and reads of the tail go through it. Segment offsets reach indexes only in
 * forceCurrentSegment, which runs when add moves to another segment and on flush. flush also
 * stores the count in the metadata, so a list later built on the same indexes, metadata and
 * resource sees the appended values.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncoding

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.collections.IMutableListInt
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.dataEntities.DynamicSizeRange
import kd.bos.olapServer2.memoryMappedFiles.IDynamicIntMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.DefaultResizeStrategy
import kd.bos.olapServer2.tools.Res

/*
行程长度基于65536长度一段。
索引：记录每段起始位置。两种方式：最高位（63）为1时使用array方式，低63位表示起始位置；否则使用简单方式，值即起始位置。
索引列：基于Array64的Long列。低63位示数，高1位（63）表示位标记。
主元数据：记录数据实体总数，以及2、3、4字节元素范围的起点。
*/
class RunLengthMutableListInt(private val indexes: IMutableCanSetListLong, mainMetadata: IDynamicIntMetadata, res: IDynamicByteBufferResource) : RunLengthImmutableListInt(indexes, mainMetadata, res), IMutableListInt, Flushable {


    /**
     * Exclusive upper bound for values the current element byte size holds: 256, 65536, 2^24, or
     * Int.MAX_VALUE for four bytes.
     */
    private var _maxValue: Int

    private var _lastRange: DynamicSizeRange
    private var _currentSegmentIndex: Long = -1
    private var _currentSegment: RunLengthSegment? = null

    init {
        // An empty list starts at the one-byte limit. Otherwise the last range's byte size sets
        // the limit, and any size outside 1..4 throws.
        if (_count == 0L) {
            _maxValue = 256
            _lastRange = DynamicSizeRange(0, Long.MAX_VALUE, 1, 0)
        } else {
            _lastRange = _ranges.get(_ranges.count - 1);
            _maxValue =
                    when(_lastRange.elementByteSize){
                        1-> (1 shl 8)
                        2-> (1 shl 16)
                        3-> (1 shl 24)
                        4-> Int.MAX_VALUE
                        else-> throw Res.getRuntimeException(Res.commonException_4, _lastRange.elementByteSize)
                    }
        }
    }

    override fun add(value: Int): Long {
        require(value >= 0)

        val index = _count
        var currentSegment = _currentSegment
        // A segment must be fetched or opened when the count crosses into another segment number,
        // or when no live segment is held, as right after construction.
        if (index.toSegmentIndex() != _currentSegmentIndex || currentSegment == null)
            currentSegment = addSegment()

        // 值超出当前元素字节数可表示的范围时，增大元素字节数。
        if (value  >= _maxValue)
            currentSegment = resizeIntBytes(value, currentSegment)
        _currentSegment = currentSegment.add(value, this)
        _count++
        return index
    }


    private fun addSegment(): RunLengthSegment {

        // 新段使用Array方式。

        var currentSegment = _currentSegment

        // The first segment is an array segment at offset 0, created after at least two bytes of
        // capacity are ensured.
        if (_count == 0L) {
            // 最开始生成，先生成第一个Segment。
            if (_buffer.capacity < 2)
                resize(2)

            currentSegment = RunLengthArraySegment(_buffer, 0, _lastRange, 0)
            _currentSegment = currentSegment
            _currentSegmentIndex = 0
            return currentSegment
        } else {
            var segmentIndex = (_count - 1).toSegmentIndex()

            // With no live segment, as in a reopened list, getSegment builds the tail and makes it
            // live. Otherwise the live segment's offset is written to indexes and the segment is
            // flushed.
            if (currentSegment == null)
                currentSegment = getSegment(segmentIndex)
            else
                forceCurrentSegment()        // 始终更新上一段的Position值。

            // 当前段已满65536个元素时，开启新段。
            if (_count.toInternalIndex() == 0) {
                // Example: _count 65536 leaves segment 0 full, so segment 1 begins at segment 0's
                // nextSegmentOffset, with two bytes past that reserved first.
                val segmentStartPosition = currentSegment.nextSegmentOffset
                segmentIndex++
                var minCapacity = segmentStartPosition + 2
                if (minCapacity > _buffer.capacity)
                    resize(minCapacity)

                // 新的游标。start position已申请好位。
                currentSegment = RunLengthArraySegment(_buffer, segmentStartPosition, _lastRange, 0);
                _currentSegmentIndex = segmentIndex
                _currentSegment = currentSegment;

                return currentSegment
            }
        }
        return currentSegment
    }


    private fun forceCurrentSegment() {
        val currentSegment = _currentSegment
        if (currentSegment != null) {
            // Encodes the entry the way buildSegment decodes it: bit 63 set for array segments,
            // the plain offset for simple ones.
            var value = if(currentSegment is RunLengthArraySegment) currentSegment.offset.setTrue(63) else currentSegment.offset
            // 将当前段的起始位置写入索引：新段追加，最后一段则更新。
            if (_currentSegmentIndex == indexes.count)
                indexes.add(value)
            else if (_currentSegmentIndex == indexes.count - 1) {
                if (indexes[_currentSegmentIndex] != value)
                    indexes[_currentSegmentIndex] = value
            } else
                throw Res.getRuntimeException(Res.runLengthMutableListIntException_1, _currentSegmentIndex, indexes.count, indexes.count - 1)

            currentSegment.flush()
        }
    }

    /**
     * Grows the buffer only when it is too small. The resource returns the replacement buffer, and
     * both cached segments are repointed to it because they keep their own reference.
     */
    internal fun resize(minCapacity: Long) {
        if (_buffer.capacity < minCapacity) {
            val newSize = DefaultResizeStrategy.getNextCapacity(0, minCapacity)
            _buffer = res.resize(newSize)
            resetBuffer(_buffer)
        }
    }


    override fun resetBuffer(buffer: IByteBuffer) {
        super.resetBuffer(buffer)
        val segment = _currentSegment
        if (segment != null)
            segment._buffer = buffer
    }

    override fun getSegment(segmentIndex: Long): RunLengthSegment {
        val segment: RunLengthSegment
        val lastSegmentIndex = (_count - 1).toSegmentIndex()
        // The tail segment is served from the live segment so appended values are read back; other
        // segments use the base class's cache.
        if (segmentIndex == lastSegmentIndex) {
            var currentSegment = _currentSegment
            if (currentSegment == null) {
                currentSegment = buildSegment(segmentIndex)
                _currentSegment = currentSegment
                _currentSegmentIndex = segmentIndex
            }
            segment = currentSegment
        } else {
            segment = super.getSegment(segmentIndex)
        }
        return segment
    }

    /// <summary>
    /// 增大元素字节数。同时返回新的段。
    /// </summary>
    private fun resizeIntBytes(value: Int, segment: RunLengthSegment): RunLengthSegment {
        // Example: value 300 with a one-byte tail gives size 2. Negative values throw, although
        // add already rejects them.
        val elementSize: Int
        elementSize =
                when(value){
                    in 0 until 256 -> 1
                    in 256 until 65536 -> 2
                    in 65536 until 16777216 -> 3 // 2^24
                    in 16777216..Int.MAX_VALUE -> 4
                    else->
                        throw Res.getRuntimeException(Res.commonException_5)
                }

        // The same width as the tail range, as for Int.MAX_VALUE with four bytes already in use,
        // needs no change.
        if (elementSize == _lastRange.elementByteSize)
            return segment

        // 更新容器，记录扩大起点。记录最后扩大值。
        val segmentIndex = _count.toSegmentIndex()
        _ranges.addOrUpdate(segmentIndex, elementSize)
        _lastRange = _ranges.get(_ranges.count - 1)

        mainMetadata.twoByteStart = getStartByByteSize(2)
        mainMetadata.threeByteStart = getStartByByteSize(3)
        mainMetadata.fourByteStart = getStartByByteSize(4)

        _maxValue =
                when{
                (mainMetadata.fourByteStart >= 0) -> Int.MAX_VALUE
                (mainMetadata.threeByteStart >= 0) -> (1 shl 24)
                (mainMetadata.twoByteStart >= 0) -> (1 shl 16)
                else -> (1 shl 8)
                }
        val newSegment = segment.clone(_lastRange, this)
        _currentSegment = newSegment
        return newSegment
    }

    private fun getStartByByteSize(byteSize: Int): Long {
        return _ranges.firstOrNull { x -> x.elementByteSize == byteSize }?.start ?: -1
    }

    /// <summary>
    /// 文件有效必要操作，快速写操作。
    /// </summary>
    override fun flush() {
        // The segment offset and data are written before the count goes to the metadata.
        forceCurrentSegment()

        mainMetadata.count = _count

        if (indexes is Flushable)
            indexes.flush()
    }
}
