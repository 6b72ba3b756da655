/*
 * Reads V2 logs whose rows are split on ','. The field list comes from the first stream, parsed as
 * a header, and each parsed row is handed to converter.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class SeqLogV2Reader<T: ISeqLogRecord>(
    private val converter: (SeqLogRowParser) -> T)
    : AbstractSeqLogReader<T>(44 /* ',' */, null) {

    override fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField>? {
        // Consumes the first stream as the header, and with no streams the result is null.
        val headStream: InputStream? = if (streamItr.hasNext()) streamItr.next() else null

        return headStream?.let { SeqLogRowParser.parseFields(it) }
    }

    override fun onRecordReading(
        parser: SeqLogRowParser,
        streamItr: Iterator<InputStream>,
        spliterator: InputStreamSpliterator
    ): T? {

        return converter(parser)
    }
}
