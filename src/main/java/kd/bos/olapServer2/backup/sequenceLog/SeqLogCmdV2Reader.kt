/*
 * Reads command sequence logs in the V2 layout. The first stream is parsed as the field header,
 * and each record's dataLengthField decides whether a following stream carries its payload. The
 * converter builds each record from the row parser and that stream.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class SeqLogCmdV2Reader<T : ISeqLogRecord>(private val dataLengthField: SeqLogField, private val converter: (SeqLogRowParser, InputStream) -> T)
    : AbstractSeqLogReader<T>(44, null) {

    override fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField>? {
        // If there is no stream, the result is a null header.
        val headStream = if (streamItr.hasNext()) streamItr.next() else null
        return headStream?.let { SeqLogRowParser.parseFields(it) }
    }

    override fun onRecordReading(parser: SeqLogRowParser, streamItr: Iterator<InputStream>, spliterator: InputStreamSpliterator): T? {
        val dataLength = parser.getLongValue(dataLengthField)
        // The payload is read only when the length is positive. The spliterator is then limited to
        // exactly that many bytes. A zero or negative length, or a missing stream, gives the
        // converter the null stream instead.
        if (dataLength > 0L) {
            spliterator.changeToSizeMode(dataLength)
            if (streamItr.hasNext()) {
                return streamItr.next().let { converter.invoke(parser, it) }
            }
        }
        return converter.invoke(parser, InputStreamSpliterator.NullInputStream)
    }
}
