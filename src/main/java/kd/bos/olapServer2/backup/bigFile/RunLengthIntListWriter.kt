/*
 * Encodes non-negative ints in the format that RunLengthIntListReader decodes. The current group
 * is held back until the next value shows whether it extends a run or a list of distinct values.
 * Two or more equal values in a row are written as a count followed by the value. Other values are
 * gathered in writeCache as varints and written behind a one-byte count, at most 127 per group.
 * flush writes the pending group and resets the state. It must be called before close, because
 * close only closes the stream.
 */
package kd.bos.olapServer2.backup.bigFile

import java.io.Closeable
import java.io.OutputStream
import kd.bos.olapServer2.tools.Res

class RunLengthIntListWriter(val stream: OutputStream) : Closeable, AutoCloseable {
    private var count: Long = 0
    private var lastValue: Int = -1

    private var lastValueByteSize = 0

    // true: 离散数据, false: 连续数据
    private var isDisperse = false
    private val writeCache = ByteArray(1024)
    private var cacheIndex = 0

    private fun reset() {
        count = 0
        lastValue = -1
        lastValueByteSize = 0
        isDisperse = false
        cacheIndex = 0
    }

    /**
     * Appends value to writeCache as a base-128 varint and returns the number of bytes used; write
     * relies on that number to take the last cached value back out.
     */
    private fun write7BitInt(value: Int): Int {
        require(value >= 0)
        var v = value
        val cacheIndex = cacheIndex
        while (v >= 0x80) {
            writeCache[this.cacheIndex++] = (v or 0x80).toByte()
            v = v shr 7
        }
        writeCache[this.cacheIndex++] = v.toByte()
        return this.cacheIndex - cacheIndex
    }

    private fun writeContinuousData() {
        cacheIndex = 0
        // Example: a count of 100 keeps its low 6 bits (36) in the header together with 0xC0,
        // giving 0xE4, and then 100 shr 6 = 1 is written as 0x01.
        if (count <= 0b111111) {
            writeCache[cacheIndex++] = (count.toInt() or 0x80).toByte()
        } else {
            writeCache[cacheIndex++] = (count.toInt() or 0xC0).toByte()//1写入无效头,1标识有多个数据(7bit)
            var v = count shr 6
            while (v >= 0x80) {
                writeCache[cacheIndex++] = (v or 0x80L).toByte()
                v = v shr 7
            }
            writeCache[cacheIndex++] = v.toByte()
        }
        write7BitInt(lastValue)
        stream.write(writeCache, 0, cacheIndex)
        count = 0
        cacheIndex = 0
    }

    private fun writeDisperseData() {
        if (count > 0x7F) {
            throw IllegalArgumentException(Res.runLengthIntListWriter_1)
        }
        // The header byte goes in the last cache slot so it can be written ahead of the cached
        // values; 127 values of at most five bytes fill only 635 bytes, so they never reach that
        // slot.
        writeCache[writeCache.size - 1] = count.toByte()
        stream.write(writeCache, writeCache.size - 1, 1)
        stream.write(writeCache, 0, cacheIndex)
        count = 0
        cacheIndex = 0
    }

    fun write(value: Int) {
        require(value >= 0)
        if (lastValue == -1) {
            lastValue = value
            count = 1
            isDisperse = false
            return
        }

        if (isDisperse) {//非连续数据
            // The last cached value becomes the start of a run, so it is removed from the cache
            // and counted into the new run of 2.
            if (lastValue == value) {//出现连续数据，需要fix前一次的cache
                count--
                if (count > 0) {
                    cacheIndex -= lastValueByteSize
                    writeDisperseData()
                }
                isDisperse = false
                count = 2
            } else {
                lastValue = value
                // A full group of 127 values is written before another is added, because the
                // header must stay below 0x80 for the reader to see a distinct-value group.
                if (count >= 0x7F) {
                    writeDisperseData()
                }
                lastValueByteSize = write7BitInt(value)
                count++
            }
        } else {//连续数据
            if (lastValue == value) {
                count++
            } else {
                //最新值不同，切换连续数据为离散数据
                isDisperse = true
                if (count > 1) {
                    writeContinuousData()
                } else {
                    // A lone earlier value becomes the first entry of a new distinct-value group.
                    write7BitInt(lastValue)
                    count = 1
                }
                //new disperse
                lastValueByteSize = write7BitInt(value)
                lastValue = value
                count++
            }
        }
    }

    fun flush() {
        if (count > 0) {
            if (isDisperse) {
                writeDisperseData()
            } else {
                writeContinuousData()
            }
        }
        reset()
        stream.flush()
    }

    override fun close() {
        stream.close()
    }
}
