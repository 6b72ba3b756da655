/*
 * Compresses fixed blocks of 65536 ints into segments of a memory-mapped container and records a
 * handle for each block, built by createT from the block's maximum, minimum and segment index. add
 * sizes the block through MinSegmentCompressor.statistics, then either packs a constant block
 * straight into the index or allots exactly byteSize bytes and lets fill write them, so statistics
 * must run before byteSize, startValue or fill are used. A block is stored either as runs (RK: a
 * 16-bit start position per run followed by the run values) or as deltas from the minimum (DK),
 * whichever statistics finds smaller. flush is passed on only to the handle list.
 */
package kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.tools.Res

/**
 * createT receives maxValue before minValue; segmentIndexes holds the per-block handles and
 * containers holds the encoded bytes.
 */
class MutableRunLengthListInt<T> (private val segmentIndexes : IMutableList<T>, private val containers : IMutableUnFixedSegmentContainer, private val createT: (maxValue : Int, minValue : Int, segmentIndex: Long)-> T) : Flushable
{
    fun add (values : IntArray) {
        // Only whole blocks are accepted, so a shorter final block fails with
        // IllegalArgumentException.
        require(SegmentValueSize == values.size)
        val compressor = MinSegmentCompressor(values)
        compressor.statistics()
        val segmentIndex : Long
        if(compressor.byteSize == 0L)
            // all values are the same: flag in the high bits, the value in the low bits
            segmentIndex = 0xffff00000000L or compressor.startValue.toLong()
        else
        {
            // allot reserves exactly the size computed by statistics, and fill writes every byte
            // of it, header included.
            segmentIndex = this.containers.allot(compressor.byteSize)
            val buffer = containers.immutableObject.getBuffer(segmentIndex)
            compressor.fill(buffer)
        }

        // Handles are appended in the order blocks are added.
        segmentIndexes.add(createT(compressor.maxValue, compressor.minValue, segmentIndex))
    }

    // Only segmentIndexes is flushed, and only when it implements Flushable; container bytes are
    // not flushed here.
    override fun flush(){
        (segmentIndexes as? Flushable)?.flush()
    }

    // Used once per block: the constructor finds the range, statistics picks the encoding and
    // size, and fill writes it.
    private class MinSegmentCompressor(private val values : IntArray){

        val maxValue : Int
        val minValue : Int

        init {
            // Empty input fails here, although add already guarantees 65536 values.
            require(values.isNotEmpty())

            var maxValue : Int = Int.MIN_VALUE
            var minValue : Int = Int.MAX_VALUE
            for (value in values) {
                if (value > maxValue) maxValue = value;
                if (value < minValue) minValue = value;
            }

            this.maxValue = maxValue
            this.minValue = minValue
        }

        companion object {

            private fun intToByteArray3(bytes : ByteArray, value : Int)  {
                bytes[0] = value.toByte()
                bytes[1] = (value shr 8).toByte()
                bytes[2] = (value shr 16).toByte()
            }

            /**
             * Counts the bytes needed for a non-negative value, e.g. 200 needs 1 and 70000 needs
             * 3; negatives, including an overflowed maxValue - minValue, throw.
             */
            private fun calcByteSize(value : Int) : Int {
                return when (value) {
                    in 0..0xFF -> 1
                    in 0x100..0xFFFF -> 2
                    in 0x10000..0xFFFFFF -> 3
                    in 0x1000000..(Int.MAX_VALUE) -> 4
                    else -> throw Res.getRuntimeException(Res.commonException_5)
                }
            }
        }

        /**
         * elementByteSize stays -1 until statistics chooses an encoding, so calling fill first
         * reaches the else branch of compressByDK and throws.
         */
        private var elementByteSize : Int = -1
        private var _startValue : Int = 0
        private var _byteSize : Long = -1
        private var compressType : CompressType = CompressType.DK
        /**
         * Reused scratch array for the 3-byte element writes.
         */
        val byteArray : ByteArray = ByteArray(3)


        val byteSize: Long
            get() = this._byteSize;
        val startValue : Int
            get() = this._startValue;

        fun statistics() {
            // Constant block: it takes no container bytes, and its value travels in the segment
            // index.
            if (this.maxValue == this.minValue) {
                this.compressType = CompressType.RK;
                this._byteSize = 0;
                this._startValue = this.minValue;
                return;
            }

            val dkEleByteSize: Int = calcByteSize(this.maxValue - this.minValue)
            val eleByteSize: Int = calcByteSize(this.maxValue)
            // RK pays only while runs stay under this bound, since each run costs 2 index bytes
            // plus eleByteSize, against dkEleByteSize per value for DK. Example: min 1000 and max
            // 1200 give dk 1 and ele 2, so the bound is 65536 * 1 / 4 = 16384 runs.
            val rkMaxArraySize: Int = (SegmentValueSize * dkEleByteSize).floorDiv(2 + eleByteSize)
            var rkArraySize: Int = 0;
            var lastValue = -1
            // Counts runs and stops with -1 once the bound is reached, which selects DK.
            for (v in values) {
                if (v != lastValue) {
                    rkArraySize++;
                    if (rkArraySize >= rkMaxArraySize) {
                        rkArraySize = -1;
                        break;
                    }

                    lastValue = v
                }
            }

            if (rkArraySize >= 0) {
                // One header byte plus an index and a value per run: 100 runs in the example above
                // take 100 * 4 + 1 = 401 bytes.
                this._byteSize = rkArraySize * (2 + eleByteSize).toLong() + 1;
                this.compressType = CompressType.RK;
                this.elementByteSize = eleByteSize;
            } else {
                // if the delta needs as many bytes as the raw value, the startValue is not saved.
                if (dkEleByteSize == eleByteSize) {
                    this._startValue = 0;
                    this._byteSize = SegmentValueSize * dkEleByteSize.toLong() + 1;
                } else {
                    // Example: min 1000 with deltas up to 200 gives 65536 * 1 + 5 = 65541 bytes,
                    // for the header, a 4-byte startValue and one byte per value.
                    this._startValue = this.minValue;
                    this._byteSize = SegmentValueSize * dkEleByteSize.toLong() + 5;
                }

                this.compressType = CompressType.DK;
                this.elementByteSize = dkEleByteSize;
            }
        }

        fun fill(buffer : IByteBuffer) {
            when (this.compressType) {
                CompressType.RK -> this.compressByRK(buffer);
                CompressType.DK -> this.compressByDK(buffer);
            }
        }

        private fun compressByDK( buffer: IByteBuffer) {
            // [0] header, ElementByteSize + 4, plus 8 when a startValue is saved
            // [1,4] 4 bytes for startValue, only when it is not 0
            // then one element of ElementByteSize bytes for every value

            var start : Long;
            // startValue is 0 exactly when no base was stored, so the header tells readers whether
            // bytes 1 to 4 hold one.
            if (this.startValue == 0)
            {
                buffer.putByte(0, (this.elementByteSize + 4).toByte())
                start = 1;
            }
            else
            {
                buffer.putByte(0, (this.elementByteSize + 12).toByte())
                buffer.putInt(1, this.startValue)
                start = 5;
            }

            var position = start
            when (this.elementByteSize) {
                1 -> {
                    for (v in values) {
                        buffer.putByte(position, (v - this.startValue).toByte())
                        position++
                    }
                }
                2 -> {
                    for (v in values) {
                        buffer.putShort(position, (v - this.startValue).toShort())
                        position += 2
                    }
                }
                3 -> {
                    for (v in values) {
                        // Writes the low three bytes of the delta, least significant first.
                        intToByteArray3(byteArray, v - this.startValue)
                        buffer.putByteArray(position, byteArray);
                        position += 3
                    }
                }
                4 -> {
                    for (v in values) {
                        buffer.putInt(position, v - this.startValue)
                        position += 4
                    }
                }
                else -> throw Res.getRuntimeException(Res.commonException_4)
            }
        }

        private fun compressByRK( buffer: IByteBuffer) {
            // [0] header, ElementByteSize + 8
            // [1~] Indexers, short array to indicate the starting pos of every value, 2 bytes each
            // [~] values, element byte array

            buffer.putByte(0, (this.elementByteSize + 8).toByte())

            // Pass one writes the start position of each run, keeping only the low 16 bits of the
            // position.
            var lastValue = -1;
            var position: Long = 1;
            val length: Int = values.size
            for (i in 0 until length) {
                if (lastValue != values[i]) {
                    buffer.putShort(position, i.toShort())
                    lastValue = values[i]
                    position += 2
                }
            }

            // set back to -1 before writing the values
            lastValue = -1

            // Pass two writes one value per run, in the same order, directly after the index
            // array.
            when (this.elementByteSize) {
                1 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            buffer.putByte(position, v.toByte())
                            lastValue = v
                            position++
                        }
                    }
                }
                2 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            buffer.putShort(position, v.toShort())
                            lastValue = v
                            position += 2
                        }
                    }
                }
                3 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            intToByteArray3(byteArray, v)
                            buffer.putByteArray(position, byteArray)
                            lastValue = v
                            position += 3
                        }
                    }
                }
                4 -> {
                    for (v in values) {
                        if (lastValue != v) {
                            buffer.putInt(position, v)
                            lastValue = v
                            position += 4
                        }
                    }
                }
                else -> throw Res.getRuntimeException(Res.commonException_4)
            }
        }
    }

    // RK stores runs and DK stores deltas; statistics makes the choice.
    enum class CompressType {
        RK,
        DK
    }

    companion object {
        /**
         * Every block passed to add must hold exactly this many values.
         */
        const val SegmentValueSize : Int = 65536
    }
}
