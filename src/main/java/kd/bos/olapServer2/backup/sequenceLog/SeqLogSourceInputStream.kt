package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

/**
 * Wraps the source of a sequence log so that its end can be tested between records: isSourceEof
 * reads one byte ahead and keeps it for the next read.
 */
internal class SeqLogSourceInputStream(private val source: InputStream) : InputStream() {
    private var _peeked: Int = NO_BYTE
    private var _eof = false

    fun isSourceEof(): Boolean {
        if (!_eof && _peeked == NO_BYTE) {
            _peeked = source.read()
            if (_peeked < 0) {
                _peeked = NO_BYTE
                _eof = true
            }
        }
        return _eof
    }

    override fun read(): Int {
        if (_peeked != NO_BYTE) {
            val b = _peeked
            _peeked = NO_BYTE
            return b
        }
        if (_eof) return -1
        val b = source.read()
        if (b < 0) _eof = true
        return b
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        if (len == 0) return 0
        var offset = off
        var count = 0
        if (_peeked != NO_BYTE) {
            b[offset++] = _peeked.toByte()
            _peeked = NO_BYTE
            count = 1
            if (len == 1) return 1
        }
        if (_eof) return if (count == 0) -1 else count
        val n = source.read(b, offset, len - count)
        if (n < 0) {
            _eof = true
            return if (count == 0) -1 else count
        }
        return count + n
    }

    /**
     * Skips by reading, so exactly n bytes are skipped unless the source ends first.
     */
    override fun skip(n: Long): Long {
        if (n <= 0) return 0
        val buffer = ByteArray(minOf(n, 8192L).toInt())
        var remaining = n
        while (remaining > 0) {
            val r = read(buffer, 0, minOf(remaining, buffer.size.toLong()).toInt())
            if (r < 0) break
            remaining -= r
        }
        return n - remaining
    }

    override fun available(): Int {
        return (if (_peeked != NO_BYTE) 1 else 0) + source.available()
    }

    override fun close() {
        source.close()
    }

    companion object {
        private const val NO_BYTE = -2
    }
}
