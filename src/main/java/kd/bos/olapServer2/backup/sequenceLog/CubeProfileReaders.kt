/*
 * Builds readers for two kinds of cube profile logs, profile rows and profile command rows, each
 * as a proxy that maps .log files to a V1 reader and .log2 files to a V2 reader. The two MPS field
 * tables give every column a name, a position and how its value is written, mostly decimal text in
 * V1 and hexadecimal in V2. Parsed profile rows are wrapped in ProfileLogData together with the
 * matching table, and command rows in the V1 or V2 command data types.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kd.bos.olapServer2.backup.sequenceLog.SeqLogField.FieldValueType.LongDecimal
import kd.bos.olapServer2.backup.sequenceLog.SeqLogField.FieldValueType.LongHexadecimal
import kd.bos.olapServer2.backup.sequenceLog.SeqLogField.FieldValueType.String

object CubeProfileReaders
{
    // Columns run from 0 to 17 in order; every numeric column is hexadecimal, while threadName,
    // commandType and hashcode are plain strings.
    val profileLogMpsV2Fields = arrayOf(
        SeqLogField("commandId", 0, LongHexadecimal), SeqLogField("begin", 1, LongHexadecimal),
        SeqLogField("traceId", 2, LongHexadecimal),
        SeqLogField("threadName", 3, String),
        SeqLogField("commandType", 4, String),
        SeqLogField("hashcode", 5, String),
        SeqLogField("waitingMetadataLock", 6, LongHexadecimal),
        SeqLogField("calculating", 7, LongHexadecimal),
        SeqLogField("writing", 8, LongHexadecimal),
        SeqLogField("finishing", 9, LongHexadecimal),
        SeqLogField("end", 10, LongHexadecimal),
        SeqLogField("selectCount", 11, LongHexadecimal),
        SeqLogField("writeCount", 12, LongHexadecimal),
        SeqLogField("metadataLockTimeSpan", 13, LongHexadecimal),
        SeqLogField("dataLockTimeSpan", 14, LongHexadecimal),
        SeqLogField("selectOutputCount", 15, LongHexadecimal),
        SeqLogField("addCount", 16, LongHexadecimal),
        SeqLogField("validWriteCount", 17, LongHexadecimal),
        )

    // @JvmField exposes the array to Java as a plain field. Numeric columns are decimal here,
    // except addCount and validWriteCount at 16 and 17, which stay hexadecimal as in V2.
    @JvmField
    internal val profileLogMpsV1Fields = arrayOf(
        SeqLogField("commandId", 0, LongDecimal), SeqLogField("begin", 1, LongDecimal),
        SeqLogField("traceId", 2, LongDecimal),
        SeqLogField("threadName", 3, String),
        SeqLogField("commandType", 4, String),
        SeqLogField("hashcode", 5, String),
        SeqLogField("waitingMetadataLock", 6, LongDecimal),
        SeqLogField("calculating", 7, LongDecimal),
        SeqLogField("writing", 8, LongDecimal),
        SeqLogField("finishing", 9, LongDecimal),
        SeqLogField("end", 10, LongDecimal),
        SeqLogField("selectCount", 11, LongDecimal),
        SeqLogField("writeCount", 12, LongDecimal),
        SeqLogField("metadataLockTimeSpan", 13, LongDecimal),
        SeqLogField("dataLockTimeSpan", 14, LongDecimal),
        SeqLogField("selectOutputCount", 15, LongDecimal),
        SeqLogField("addCount", 16, LongHexadecimal),
        SeqLogField("validWriteCount", 17, LongHexadecimal),
        )

    fun createMpsReader(): ISeqLogRecordReader<ProfileLogData>
    {
        // Both V1 and V2 readers are built when this is called, and the proxy holds both.
        return SeqLogReaderProxy<ProfileLogData>(".log", createMpsV1Reader(), ".log2", createMpsV2Reader())
    }

    fun createCmdReader(): ISeqLogRecordReader<ProfileCmdData>
    {
        return SeqLogReaderProxy<ProfileCmdData>(".log", createCmdV1Reader(), ".log2", createCmdV2Reader())
    }

    private fun createMpsV1Reader(): ISeqLogRecordReader<ProfileLogData>
    {
        return SeqLogV1Reader(profileLogMpsV1Fields)
        {
            // Row values are read by column position, with no per-field mapping.
            ProfileLogData(it, profileLogMpsV1Fields)
        }
    }

    private fun createMpsV2Reader(): ISeqLogRecordReader<ProfileLogData>
    {
        // Unlike the V1 reader, this reader is given no field list: the head row names the fields.
        return SeqLogV2Reader {
            // ProfileLogData still receives the V2 table alongside the parsed row.
            ProfileLogData(it, profileLogMpsV2Fields)
        }
    }

    private fun createCmdV1Reader(): ISeqLogRecordReader<ProfileCmdData>
    {
        return SeqLogV1Reader(ProfileLogCmdV1Fields.all)
        {
            // V1 command rows carry the command id and text in the parsed row.
            ProfileCmdV1Data(it)
        }
    }

    private fun createCmdV2Reader(): ISeqLogRecordReader<ProfileCmdData>
    {
        // Built the same way as the V2 command log reader, but with the profile command table's
        // dataLength field in place of the command log's.
        return SeqLogCmdV2Reader(ProfileLogCmdV2Fields.dataLength)
        { parser, cmd ->
            ProfileCmdV2Data(parser, cmd)
        }
    }
}
