/*
 * Splits one input stream into a lazy series of per-record substreams. In line mode each record
 * comes from SeqLogLnRowInputStream. In size mode each record is a bounded view of a fixed number
 * of bytes. Before the next record is produced, whatever the caller left unread in the previous
 * one is skipped, and iteration stops once the source reports EOF.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class InputStreamSpliterator {

    private var _lineMode = LineMode.Ln
    private var _lineDataLength = -1L

    fun changeToLnMode() {
        _lineMode = LineMode.Ln
        _lineDataLength = -1L
    }

    fun changeToSizeMode(size: Long) {
        // Zero is accepted, which gives empty records; only negative sizes are rejected.
        if (size < 0) {
            throw IllegalArgumentException("size = $size")
        }
        _lineMode = LineMode.Size
        _lineDataLength = size
    }

    fun split(source: InputStream): Iterator<InputStream> {
        val checkedStream = SeqLogSourceInputStream(source)
        val lineRowBuffer = SeqLogLnRowInputStream(checkedStream)
        val s = sequence {
            var prvInputStream: InputStream? = null
            do {
                if (prvInputStream != null) {
                    // 跳过上一条记录未读完的数据
                    prvInputStream.skip(Long.MAX_VALUE)
                    if (checkedStream.isSourceEof()) {
                        break
                    }
                }
                // The mode is read each time a record is produced, so changing it between next()
                // calls affects only the records that follow.
                val inputStream = when (_lineMode) {
                    LineMode.Ln -> lineRowBuffer.createLineInputStream()
                    LineMode.Size -> BoundedInputStreamWrapper(
                        checkedStream,
                        _lineDataLength
                    ).apply { setPropagateClose(false) };
                }
                prvInputStream = inputStream
                yield(inputStream)
            } while (true)
        }
        return s.iterator()
    }

    /**
     * Always reports end of stream, with nothing available.
     */
    object NullInputStream : InputStream() {
        override fun read(): Int {
            return -1;
        }

        override fun available(): Int {
            return 0;
        }
    }

    private enum class LineMode {
        Ln, Size
    }
}
