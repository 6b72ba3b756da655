/*
 * Reads V1 logs whose rows are split on '#', using a field list given by the caller instead of a
 * header, and hands each parsed row to converter.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

class SeqLogV1Reader<T: ISeqLogRecord>(
    private val fields: Array<SeqLogField>,
    private val converter: (SeqLogRowParser) -> T)
    : AbstractSeqLogReader<T>(35 /* '#' */, null) {

    /**
     * Takes no stream for a header.
     */
    override fun onHeadReading(streamItr: Iterator<InputStream>) = fields

    override fun onRecordReading(
        parser: SeqLogRowParser,
        streamItr: Iterator<InputStream>,
        spliterator: InputStreamSpliterator): T? {

        return converter(parser)
    }
}
