/*
 * Reads a redo sequence log as a run of whole pages, filling each new ReadedRedoPage buffer
 * straight from the source stream. The base reader's header and per-row parsing hooks are not
 * supported. Both public readers loop until a read returns zero bytes: getRecords emits the pages
 * as a Flow on the IO dispatcher, and getRecordsAsSequence yields them lazily.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.replication.ReadedRedoPage

import org.apache.commons.io.IOUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

import kotlin.sequences.Sequence
import kotlin.sequences.sequence

/**
 * 用于读取Redo数据
 */
class SeqRedoReader : AbstractSeqLogReader<ReadedRedoPage>(SequenceLogTypes.REDO) {

    /**
     * Neither this hook nor onRecordReading takes part in page reading, and calling either one
     * throws NotSupportedException.
     */
    override fun onHeadReading(streamItr: Iterator<InputStream>): Array<SeqLogField> = throw NotSupportedException()

    override fun onRecordReading(parser: SeqLogRowParser, streamItr: Iterator<InputStream>, spliterator: InputStreamSpliterator): ReadedRedoPage = throw NotSupportedException()

    override fun getRecords(fileName: String, source: InputStream): Flow<ReadedRedoPage> = flow {

        do {
            // A fresh page is made on each pass, so a page already handed out is not overwritten
            // by the next read.
            val redoPage = ReadedRedoPage()

            // Reads until the 8192-byte page is filled or the stream ends.
            val len = IOUtils.read(source, redoPage.buffer.array())
            // IOUtils.read keeps reading until the buffer is full, so zero here means the stream
            // ended exactly on a page boundary.
            if (len == 0) // EOF
                break

            val expectLen = 8192

            // A trailing partial page throws IllegalArgumentException.
            require(expectLen == len)

            emit(redoPage)
        } while (true)

    }.flowOn(Dispatchers.IO)

    /**
     * This runs the same page loop as getRecords, but without a dispatcher switch, so pages are
     * read on the caller's thread only as it iterates.
     */
    override fun getRecordsAsSequence(fileName: String, source: InputStream): Sequence<ReadedRedoPage> = sequence {
        do {
            val redoPage = ReadedRedoPage()

            val len = IOUtils.read(source, redoPage.buffer.array())
            if (len == 0) // EOF
                break

            val expectLen = 8192

            require(expectLen == len)

            yield(redoPage)
        } while (true)
    }
}
