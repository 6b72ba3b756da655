/*
 * Splits one source stream into a series of per-line streams. Each stream returns bytes until it
 * meets '\n', '\r' or the end of the source, then keeps returning -1; the terminator byte itself
 * is never returned. The '\r' flag lives in the outer instance, so the next line stream can skip
 * the '\n' of a "\r\n" pair. A new line stream should be created only after the previous one has
 * reached its end.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

internal class SeqLogLnRowInputStream(private val source: InputStream) {
    private var _prevWasSlashR: Boolean = false

    fun createLineInputStream(): InputStream {
        return LineEndingInputStream()
    }

    private inner class LineEndingInputStream : InputStream() {
        /**
         * Once set, further reads return -1 without consuming any more bytes from the source.
         */
        private var _eof: Boolean = false
        private var _firstByte: Boolean = true

        override fun read(): Int {
            if(_eof) return -1

            val data = if(_firstByte) readFirstByte() else source.read()
            return when (data) {
                -1, '\n'.code -> {
                    _eof = true
                    -1 // -1表示EOF
                }

                '\r'.code -> {
                    // The flag is stored on the outer object so that it outlives this line stream.
                    _prevWasSlashR = true
                    _eof = true
                    return -1
                }

                else -> data
            }
        }

        // skips a '\n' that follows the '\r' which ended the previous line
        private fun readFirstByte(): Int {
            _firstByte = false
            val prevWasSlashR = _prevWasSlashR
            _prevWasSlashR = false
            return source.read().let {
                // An empty line and the end of the source both make the first read return -1.
                if(it  == '\n'.code && prevWasSlashR){
                    source.read()
                }
                else it
            }
        }
    }
}
