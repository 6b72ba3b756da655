/*
 * Chooses a record reader for a file by its name suffix and returns that reader's record flow.
 * Names that match neither suffix cause an exception. Only flow-based reading is offered; sequence
 * reading is not supported.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.tools.Res

import kotlinx.coroutines.flow.Flow

internal class SeqLogReaderProxy<T : ISeqLogRecord>(
    private val fileSuffix: String,
    private val fileSuffixReader: ISeqLogRecordReader<T>,
    private val fileSuffix2: String,
    private val fileSuffixReader2: ISeqLogRecordReader<T>
) : ISeqLogRecordReader<T> {

    override fun getRecords(fileName: String, source: InputStream): Flow<T> {
        // fileSuffix is checked first, so a name that ends with both suffixes goes to the first
        // reader.
        return if (fileName.endsWith(fileSuffix)) {
            fileSuffixReader.getRecords(fileName, source)
        } else if (fileName.endsWith(fileSuffix2)) {
            fileSuffixReader2.getRecords(fileName, source)
        } else {
            throw Res.getRuntimeException(Res.seqLogRecordReaderException_2, fileName)
        }
    }

    override fun getRecordsAsSequence(fileName: String, source: InputStream) : Sequence<T> {
        throw NotSupportedException("not support: SeqLogReaderProxy.getRecordsAsSequence")
    }
}
