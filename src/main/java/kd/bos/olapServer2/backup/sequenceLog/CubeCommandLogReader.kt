/*
 * Builds the reader for cube command logs as a proxy that pairs the .log suffix with a line-based
 * V1 reader and .log2 with a V2 reader built on SeqLogCmdV2Reader. The V1 reader gathers text
 * lines into records that keep the command as a string. V2 records read id, trace id and time
 * offset from a row parser through the shared field objects below, and pass the command through as
 * a stream.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.ByteArrayInputStream
import java.io.InputStream

import kd.bos.olapServer2.common.NotSupportedException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

object CubeCommandLogReader
{
    fun createReader(): ISeqLogRecordReader<CommandLogRecord>
    {
        return SeqLogReaderProxy<CommandLogRecord>(".log", createV1Reader(), ".log2", createV2Reader())
    }

    private fun createV1Reader(): ISeqLogRecordReader<CommandLogRecord>
    {
        return SeqLogCmdV1Reader()
    }

    private fun createV2Reader(): ISeqLogRecordReader<CommandLogRecord>
    {
        return SeqLogCmdV2Reader(dataLengthField)
        { parser, cmd ->
            CommandLogV2Record(parser, cmd)
        }
    }

    private class SeqLogCmdV1Reader : ISeqLogRecordReader<CommandLogRecord>
    {
        override fun getRecords(fileName: String, source: InputStream): Flow<CommandLogRecord>
        {
            // Reading runs on Dispatchers.IO through flowOn, so the blocking readLine calls stay
            // off the collector's dispatcher.
            return flow {
                val reader = source.bufferedReader(Charsets.UTF_8)
                var line = reader.readLine()
                while (line != null)
                {
                    // A line whose id parses starts a record; any other line outside a record is
                    // skipped.
                    val id = SeqLogV1FileEntry.tryParseLogId(line)
                    if (id != Long.MIN_VALUE)
                    {
                        val cmd = StringBuilder(4096)
                        // The command is the text after the first '#'; with no '#', indexOf gives
                        // -1, so the whole line is taken from index 0.
                        val start = line.indexOf('#')
                        cmd.append(line, start + 1, line.length)
                        // After the continuation loop, line already holds the next unconsumed
                        // line, so the outer loop tests it without reading again.
                        line = reader.readLine()
                        // blank lines and lines starting with '[' continue the current command
                        while (line != null && (line.isBlank() || line.startsWith('[')))
                        {
                            cmd.append('\n')
                            cmd.append(line)
                            line = reader.readLine()
                        }
                        val rec = CommandLogV1Record(id, cmd)
                        emit(rec)
                    }
                    else
                    {
                        line = reader.readLine()
                    }
                }
            }.flowOn(Dispatchers.IO)
        }

        override fun getRecordsAsSequence(fileName: String, source: InputStream): Sequence<CommandLogRecord>
        {
            // V1 logs can be read only as a flow; asking for the sequence form throws.
            throw NotSupportedException("not support: SeqLogCmdV1Reader.getRecordsAsSequence")
        }
    }

    // Positions are column indexes in a V2 row: id 0, traceId 1, timeOffset 2, dataLength 3 and
    // the command stream 4.
    private val dataLengthField = SeqLogField("dataLength", 3, SeqLogField.FieldValueType.LongHexadecimal)
    private val idField = SeqLogField("id", 0, SeqLogField.FieldValueType.LongHexadecimal)
    private val traceIdField = SeqLogField("traceId", 1, SeqLogField.FieldValueType.LongHexadecimal)
    private val timeOffsetField = SeqLogField("timeOffset", 2, SeqLogField.FieldValueType.LongHexadecimal)

    val commandLogV2Fields = arrayOf(
            idField, traceIdField, timeOffsetField, dataLengthField,
            SeqLogField("command", 4, SeqLogField.FieldValueType.Stream)
    )

    private class CommandLogV2Record(private val _parser: SeqLogRowParser, private val _cmd: InputStream) : CommandLogRecord()
    {
        // Each getter asks the parser on every access instead of storing the value at
        // construction.
        override val id: Long get() = _parser.getLongValue(idField)

        override val traceId: Long get() = _parser.getLongValue(traceIdField)

        override val time: Long get() = _parser.getLongValue(timeOffsetField)

        // Every access returns the same stream instance, so reading through one access moves it on
        // for the next.
        override val command: InputStream get() = _cmd
    }

    private class CommandLogV1Record(override val id: Long, private val _cmdStringBuilder: StringBuilder) : CommandLogRecord()
    {
        /**
         * V1 lines carry no time or trace id, so time is null and traceId is -1.
         */
        override val time: Long?
            get() = null

        override val traceId: Long
            get() = -1L

        override val command: InputStream
            get() = ByteArrayInputStream(_cmdStringBuilder.toString().toByteArray(Charsets.UTF_8))
    }

}
