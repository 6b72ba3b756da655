/*
 * Builds one sequence-log record as bytes: a comma-separated header of hex numbers (the id,
 * optional extra values and usually a body length), then a newline and the command body. Each
 * setCommand overload clears the piece list and rebuilds the header in a pooled array, using the
 * shared numberCache scratch buffer. One instance therefore holds one record at a time. Bodies
 * taken from a BigStreamCache are chained after the header in logData.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.io.OutputStreamWriter
import java.io.Writer
import java.nio.ByteBuffer
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.RecycledByteArrayOutputStream
import kd.bos.olapServer2.tools.Res

open class LogMessage {
    companion object {
        private val separatorString = ","

        private val comma: Byte = (separatorString[0]).toByte()

        const val lfStr = "\n"
        /**
         * Writes num as lowercase hex at off and returns the index just past it. It works on the
         * negated value so Long.MIN_VALUE cannot overflow, and it emits digits backwards before
         * reversing them; -26 writes 'a','1','-', which becomes "-1a". It needs 17 free bytes, or
         * require throws.
         */
        fun output16Long(num: Long, buf: ByteArray, off: Int): Int {
            require(buf.size - off >= (Long.MAX_VALUE.toString(16).length + 1))
            var i = num
            var intPos = off
            val negative = i < 0
            if (!negative) i = -i
            while (i <= -16) {
                buf[intPos++] = digits[(-(i % 16)).toInt()]
                i /= 16
            }
            buf[intPos] = digits[(-i).toInt()]
            if (negative) buf[++intPos] = '-'.toByte()

            // digits were written least significant first
            val offset = intPos + 1
            buf.reverse(off, offset)
            return offset
        }
        fun Byte.inDigitsRange(): Boolean {
            return digits.firstOrNull { it == this } != null
        }
        val digits = byteArrayOf(
            '0'.toByte(),
            '1'.toByte(),
            '2'.toByte(),
            '3'.toByte(),
            '4'.toByte(),
            '5'.toByte(),
            '6'.toByte(),
            '7'.toByte(),
            '8'.toByte(),
            '9'.toByte(),
            'a'.toByte(),
            'b'.toByte(),
            'c'.toByte(),
            'd'.toByte(),
            'e'.toByte(),
            'f'.toByte()
        )
        private val lf = "\n".toByteArray(Charsets.UTF_8)
        private val twoLF = ByteArray(lf.size * 2).apply {
            lf.copyInto(this, 0)
            lf.copyInto(this, lf.size)
        }
    }
    private var _cmdData: ByteBuffer = BigStreamCache.EMPTY_BYTE_BUFFER
    /**
     * Scratch space where writePrefix and the Writer overload build the header before it is copied
     * into the pooled stream.
     */
    private val numberCache = ByteArray(72)
    val cmdData: ByteBuffer get() = _cmdData

    private var _logData: MutableList<Any>? = null
    /**
     * Either the piece list (the header buffer first, then body chunks) or, when no chunks were
     * added, the header buffer alone.
     */
    val logData: Any get() = _logData ?: _cmdData

    fun setCommand(id: Long, cmd: CommandInfo?, expendLong: Array<Long?>? = null) {
        _logData = null
        if (cmd == null) {
            // A null command leaves an empty record by cutting the current buffer to zero bytes.
            _cmdData.limit(0)
        } else {
            // Int.MAX_VALUE is written only to reserve exactly eight hex digits ("7fffffff")
            // before offset; they are overwritten once the JSON size is known.
            val offset = writePrefix(id, expendLong, Int.MAX_VALUE.toLong())

            var newByteBuffer = ByteBuffer.wrap(numberCache, 0, offset)

            _cmdData = BigStreamCache.byteArrayCache.getOrCreate().let { cacheBytes ->
                RecycledByteArrayOutputStream(cacheBytes, BigStreamCache.byteArrayCache).use {
                    it.write(newByteBuffer.array(), 0, newByteBuffer.limit())
                    it.write(lf)
                    JsonHelper.mapper.writeValue(it, cmd)
                    it.write(lf)
                    it.flush()
                    ByteBuffer.wrap(it.array, 0, it.size)
                }
            }

            // fill length to placeholder in _cmdData
            val dataLenBytes = getDataLenBytes(offset)
            val startIndex = offset - dataLenBytes.size
            for (i in 0 until dataLenBytes.size) {
                // Because startIndex is offset - 8, the source index reduces to i.
                _cmdData.put(offset - 8 + i, dataLenBytes[offset - 8 + i - startIndex])
            }
        }
    }

    /**
     * Left-pads the hex length with '0' to the eight-character placeholder width.
     */
    private fun getDataLenBytes(offset: Int): ByteArray {
        val dataLenChars = (_cmdData.limit() - offset - 1).toString(16).toCharArray()
        val dataLen = CharArray(8)
        for (i in 0 until dataLen.size) {
            val index = i - dataLen.size + dataLenChars.size
            dataLen[i] = if (index >= 0) dataLenChars[index] else '0'
        }
        return String(dataLen).toByteArray()
    }

    /**
     * Writes "id,extra...,length" in hex and returns the end offset; a null extra yields an empty
     * field, so id 26, extras [5, null] and length 10 give "1a,5,,a".
     */
    private fun writePrefix(id: Long, expendLong: Array<Long?>?, dataLength: Long): Int {
        var offset = 0
        offset = output16Long(id, numberCache, offset)
        numberCache[offset] = comma; offset++
        expendLong?.forEach { data ->
            if (data != null) {
                offset = output16Long(data, numberCache, offset)
                numberCache[offset] = comma; offset++
            } else {
                numberCache[offset] = comma; offset++
            }
        }
        offset = output16Long(dataLength, numberCache, offset)
        return offset
    }

    /**
     * The length is computed up front as the UTF-8 size of cmd plus a newline, so no placeholder
     * is needed; id 26 and "abc" give "1a,4\nabc\n".
     */
    fun setCommand(
        id: Long,
        cmd: String,
        expendLong: Array<Long?>? = null
    ) {
        _logData = null
        _cmdData =
            BigStreamCache.byteArrayCache.getOrCreate().let {
                RecycledByteArrayOutputStream(it, BigStreamCache.byteArrayCache).use {
                    fun buildString(): String {
                        val sb = StringBuilder()
                        sb.append(id.toString(16)).append(",")
                        expendLong?.forEach {
                            if (it == null)
                                sb.append(",")
                            else
                                sb.append(it.toString(16)).append(',')
                        }
                        val cmd8 = "${cmd}\n".toByteArray()
                        val cmdData = cmd8.size.toString(16)
                        sb.append(cmdData).append("\n" + cmd + "\n")
                        return sb.toString()
                    }

                    val cmd = buildString()
                    it.write(cmd.toByteArray())
                    it.flush()
                    ByteBuffer.wrap(it.array, 0, it.size)
                }
            }
    }

    fun setCommand(
        id: Long,
        otherData: BigStreamCache,
        expendLong: Array<Long?>? = null
    ) {
        _logData = null
        // A body held in memory is preferred over a temp file; if neither exists, the length
        // covers only the two trailing newlines.
        var logData: Any? = otherData.tryGetInMemoryByteBuffer() ?: otherData.tryGetTempFile()
        val contentLen = getContentLen(logData)

        val offset = writePrefix(id, expendLong, contentLen + twoLF.size)

        // Only the header line goes into _cmdData; the body is chained through addLogData, so
        // cmdData alone does not hold the full record.
        _cmdData = BigStreamCache.byteArrayCache.getOrCreate().let {
            RecycledByteArrayOutputStream(it, BigStreamCache.byteArrayCache).use {
                it.write(numberCache, 0, offset)
                it.write(lf)
                it.flush()
                ByteBuffer.wrap(it.array, 0, it.size)
            }
        }

        if (logData != null) {
            addLogData(logData)
        }
        addLogData(twoLF) // 命令数据后面要换行，方便看
    }
    
    /**
     * Writes no extras and no length field: just "id,", then the callback's UTF-8 text, then a
     * newline.
     */
    fun setCommand(id: Long, writeCommandFunc: (Writer) -> Unit) {
        _logData = null
        _cmdData = BigStreamCache.byteArrayCache.getOrCreate().let {
            RecycledByteArrayOutputStream(it, BigStreamCache.byteArrayCache).use {
                val offset = output16Long(id, numberCache, 0); numberCache[offset] = comma;
                it.write(numberCache, 0, offset + 1)
                val writer = OutputStreamWriter(it, Charsets.UTF_8)
                writeCommandFunc(writer)
                // The writer must be flushed before lf is written, or the newline would land ahead
                // of the buffered command text.
                writer.flush()
                it.write(lf)
                it.flush()
                ByteBuffer.wrap(it.array, 0, it.size)
            }
        }
    }

    /**
     * Uses the buffer's limit, not its remaining bytes; any type other than File or ByteBuffer
     * throws.
     */
    private fun getContentLen(content: Any?): Long {
        return when(content) {
            null -> 0L
            is File -> content.length()
            is ByteBuffer -> content.limit().toLong()
            else -> throw Res.getNotSupportedException("not supported content type ：%s", content::class.java.name)
        }
    }
    
    private fun addLogData(data: Any) {
        // The list is created lazily with the header buffer as its first element.
        val list = _logData ?: mutableListOf<Any>(_cmdData).also { _logData = it }
        list.add(data)
    }
}
