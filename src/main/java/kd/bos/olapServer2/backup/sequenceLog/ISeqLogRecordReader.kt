/*
 * Turns a named input stream into records, either as a lazy Sequence or as a coroutine Flow.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream

import kotlinx.coroutines.flow.Flow

interface ISeqLogRecordReader<T> {
    fun getRecordsAsSequence(fileName: String, source: InputStream): Sequence<T>;
    fun getRecords(fileName: String, source: InputStream): Flow<T>;
}
