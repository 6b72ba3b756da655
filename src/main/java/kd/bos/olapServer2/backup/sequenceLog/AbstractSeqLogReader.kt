/*
 * Turns a sequence-log input stream into a lazy Flow of records. The spliterator cuts the stream
 * into pieces. The subclass reads the header into field definitions, and each later piece goes
 * through SeqLogRowParser before the subclass builds a record from it. The Sequence form is not
 * supported.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.common.NotSupportedException

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

sealed class AbstractSeqLogReader<T>(private val separator: Byte, val logType: SequenceLogTypes?) : ISeqLogRecordReader<T> {

    /**
     * For logs that are not text rows; such readers override getRecords and use no separator.
     */
    constructor(logType: SequenceLogTypes) : this(0, logType)


    /**
     * Nothing is read until the Flow is collected, and each collection splits the given stream
     * again.
     */
    override fun getRecords(fileName: String, source: InputStream): Flow<T> {
       return flow {
           InputStreamSpliterator().let {spliterator->
               spliterator.split(source).let { streamItr->
                   onHeadReading(streamItr)?.let { fields ->
                       if (fields.isNullOrEmpty()) {
                           return@flow
                       }
                       SeqLogRowParser(fields, separator).let { parser ->
                           var needLn = false
                           while (true) {
                               // Line mode is switched on only after a piece has been consumed, so
                               // the first piece after the header is read in whatever mode the
                               // header reading left.
                               if (needLn) {
                                   spliterator.changeToLnMode()
                                   needLn = false
                               }
                               if (!streamItr.hasNext()) {
                                   break
                               }
                               val s = streamItr.next()
                               // Pieces the parser rejects are skipped without emitting anything,
                               // but they still trigger the switch to line mode.
                               if (parser.parse(s)) {
                                   val record = onRecordReading(parser, streamItr, spliterator)
                                   // A null from onRecordReading drops that row silently.
                                   if (record != null) {
                                       emit(record)

                                   }
                               }
                               needLn = true
                           }
                       }
                   }
               }
           }
       }
    }

    override fun getRecordsAsSequence(
        fileName: String,
        source: InputStream
    ): Sequence<T> {
        // Always throws, so callers must use getRecords.
        throw NotSupportedException("not support: AbstractSeqLogReader.getRecordsAsSequence")
    }

    protected abstract fun onHeadReading(streamItr:Iterator<InputStream>): Array<SeqLogField>?

    protected abstract fun onRecordReading(
        parser:SeqLogRowParser,
        streamItr:Iterator<InputStream>,
        spliterator:InputStreamSpliterator
    ): T?
}
