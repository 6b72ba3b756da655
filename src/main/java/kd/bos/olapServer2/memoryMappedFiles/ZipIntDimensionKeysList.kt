package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.InfiniteResizeStrategy
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Dimension keys packed row by row: each dimension takes the bits its serializer gives, and a row
 * is the int array that holds them all (4 bytes per int). Count and version live in metadata.
 */
class ZipIntDimensionKeysList(
    private var cube: Cube,
    serializers: Array<ZipIntSerializer>,
    private val metadata: IListMetadata,
    private val res: IDynamicByteBufferResource
) : IMutableList<IDimensionKeys>, Flushable {

    private var _serializers: Array<ZipIntSerializer> = serializers
    private var _rowInts: Int = getRowInts(serializers)
    private var buffer: IByteBuffer = res.contentBuffer
    private var _count: Long = metadata.count
    private var _dirty = false

    /**
     * Scratch row for reads and writes of one row.
     */
    private var _row = IntArray(_rowInts)

    override val count: Long
        get() = _count

    private val rowBytes: Long get() = _rowInts * 4L

    override fun get(index: Long): IDimensionKeys {
        require(index in 0 until _count) { "index($index) out of range(0 ~ $_count)" }
        return SimpleRowKey(cube, decode(readRow(index, IntArray(_rowInts)), _serializers))
    }

    /**
     * The value of dimension dimIdx in rows start..end (end included), into result from 0 on.
     */
    fun batchGet(dimIdx: Int, start: Long, end: Long, result: IntArray) {
        require(0 <= start && start <= end && end < _count)
        require(result.size > end - start)
        val serializer = _serializers[dimIdx]
        val row = IntArray(_rowInts)
        var i = 0
        for (index in start..end) {
            result[i++] = serializer.decode(readRow(index, row))
        }
    }

    override fun add(value: IDimensionKeys): Long {
        val index = _count
        val needBytes = (index + 1) * rowBytes
        if (needBytes > buffer.capacity) {
            buffer = res.resize(InfiniteResizeStrategy.getNextCapacity(0, needBytes))
        }
        val row = _row
        row.fill(0)
        _serializers.forEachIndexed { dimIdx, serializer -> serializer.encode(row, value[dimIdx]) }
        writeRow(index, row)
        _count = index + 1
        _dirty = true
        return index
    }

    /**
     * Re-packs every row for the dimensions of newMetadata. The rows move in place: from the end
     * when they grow, from the start when they shrink, so no row is overwritten before it is read.
     */
    fun updateZipStructure(newMetadata: Cube) {
        val oldSerializers = _serializers
        val oldRowInts = _rowInts
        val newSerializers = ZipIntArraySerializerBuilder.createSerializer(newMetadata)
        require(newSerializers.size == oldSerializers.size)
        val newRowInts = getRowInts(newSerializers)
        val count = _count
        if (newRowInts > oldRowInts) {
            val needBytes = count * newRowInts * 4L
            if (needBytes > buffer.capacity) {
                buffer = res.resize(InfiniteResizeStrategy.getNextCapacity(0, needBytes))
            }
        }
        val oldRow = IntArray(oldRowInts)
        val newRow = IntArray(newRowInts)
        val indexes = if (newRowInts > oldRowInts) (count - 1 downTo 0L) else (0L until count)
        for (index in indexes) {
            buffer.getIntArray(index * oldRowInts * 4L, oldRow, 0, oldRowInts)
            val values = decode(oldRow, oldSerializers)
            newRow.fill(0)
            newSerializers.forEachIndexed { dimIdx, serializer -> serializer.encode(newRow, values[dimIdx]) }
            buffer.putIntArray(index * newRowInts * 4L, newRow, 0, newRowInts)
        }
        _serializers = newSerializers
        _rowInts = newRowInts
        _row = IntArray(newRowInts)
        cube = newMetadata
        _dirty = true
    }

    private fun readRow(index: Long, row: IntArray): IntArray {
        buffer.getIntArray(index * rowBytes, row, 0, _rowInts)
        return row
    }

    private fun writeRow(index: Long, row: IntArray) {
        buffer.putIntArray(index * rowBytes, row, 0, _rowInts)
    }

    override fun flush() {
        if (_dirty) {
            metadata.count = _count
            metadata.version = metadata.version + 1
            _dirty = false
        }
    }

    companion object {
        private fun decode(row: IntArray, serializers: Array<ZipIntSerializer>): IntArray {
            return IntArray(serializers.size) { serializers[it].decode(row) }
        }

        /**
         * Ints a row needs: one past the highest int any serializer writes (fixed values write
         * none).
         */
        private fun getRowInts(serializers: Array<ZipIntSerializer>): Int {
            var max = -1
            for (serializer in serializers) {
                if (serializer.bitCount > 0) {
                    max = maxOf(max, serializer.firstDataIndex, serializer.secondDataIndex)
                }
            }
            return max + 1
        }
    }
}
