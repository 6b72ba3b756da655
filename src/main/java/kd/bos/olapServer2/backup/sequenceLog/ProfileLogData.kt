/*
 * Wraps one parsed profiling row of the sequence log and turns it into a row of export cells. The
 * constructor reads eighteen values by fixed position through the parser. The record exposes
 * commandId as its id and begin as its time. getExportTableArray then turns most of the values
 * into strings through the companion helpers: -1 becomes blank, time spans are scaled down by
 * 1,000,000, and the start time becomes a local date-time string.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.text.DecimalFormat
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date

class ProfileLogData(
    parser: SeqLogRowParser,
    fields: Array<SeqLogField>
) :
    ISeqLogRecord {
    /**
     * Fields are read by position, so the array must hold at least eighteen entries in the order
     * used below.
     */
    val commandId = parser.getLongValue(fields[0])

    /**
     * Records are identified by command, so two rows with the same commandId share an id.
     */
    override val id: Long get() = commandId

    /** 开始时间 */
    override val time: Long get() = begin

    val begin = parser.getLongValue(fields[1])

    val traceId = parser.getLongValue(fields[2])

    /** 线程名 */
    val threadName = parser.getStringValue(fields[3])

    /** 执行的什么命令 */
    val commandType = parser.getStringValue(fields[4])

    /** 执行命令的hash code */
    val hashcode = parser.getStringValue(fields[5])

    /** 等待元数据锁的时间 */
    val waitingMetadataLock = parser.getLongValue(fields[6])

    /** 计算遍历、过滤 的时间 */
    val calculating = parser.getLongValue(fields[7])

    /** 写入值的时间 */
    val writing = parser.getLongValue(fields[8])

    /** 写入完成， 释放锁， 清理 的时间 */
    val finishing = parser.getLongValue(fields[9])

    /** 整个计算结束的时间 */
    val end = parser.getLongValue(fields[10])

    /** 读取的原始数据行数 */
    val selectCount = parser.getLongValue(fields[11])

    /** 执行写入的数据行数 */
    val writeCount = parser.getLongValue(fields[12])

    /** 占用元数据锁的时间 */
    val metadataLockTimeSpan = parser.getLongValue(fields[13])

    /** 占用数据锁的时间 */
    val dataLockTimeSpan = parser.getLongValue(fields[14])

    /** 查询时输出的数据行数 */
    val selectOutputCount = parser.getLongValue(fields[15])

    /** 新增的数据行数 */
    val addCount = parser.getLongValue(fields[16])

    /** 有效的写入的数据行数 */
    val validWriteCount = parser.getLongValue(fields[17])

    fun getExportTableArray(): Array<Any?> {
        // The export row has seventeen cells. The raw begin value feeds only the date cell at
        // index 4, so every later field sits one index below its field number.
        val os = arrayOfNulls<Any>(17)
        // threadName, commandType, commandId, traceId, begin, waitingMetadataLock, calculating, writing, finishing, end, selectCount, writeCount, metadataLockTimeSpan, dataLockTimeSpan, selectOutputCount, addCount, validWriteCount
        os[0] = threadName
        os[1] = commandType
        // Unlike traceId just below, commandId is placed as a raw Long and is never blanked for
        // -1.
        os[2] = commandId
        os[3] = dealNum(traceId)
        os[4] = dealTimeToDate(begin)
        os[5] = dealTimeToMs(waitingMetadataLock)
        os[6] = dealTimeToMs(calculating)
        os[7] = dealTimeToMs(writing)
        os[8] = dealTimeToMs(finishing)
        // end goes through the span conversion, the same as the wait and lock times, not through
        // the date conversion.
        os[9] = dealTimeToMs(end)
        os[10] = dealNum(selectCount)
        os[11] = dealNum(writeCount)
        os[12] = dealTimeToMs(metadataLockTimeSpan)
        os[13] = dealTimeToMs(dataLockTimeSpan)
        os[14] = dealNum(selectOutputCount)
        os[15] = dealNum(addCount)
        os[16] = dealNum(validWriteCount)

        return os
    }


    companion object {
        /**
         * The pattern "#.000" always keeps three decimals and drops a leading zero: 2500000
         * becomes "2.500", and 500000 becomes ".500".
         */
        private var df = DecimalFormat("#.000")
        private val formatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        private fun dealNum(num: Long): String {
            // -1 is read as "not recorded" and exported as an empty cell rather than "-1".
            return if (num == -1L) {
                ""
            }else{
                num.toString()
            }
        }

        private fun dealTimeToMs(time: Long): String {
            if (time == -1L) {
                return ""
            }
            // For example, 1234567 becomes 1.234567, which is written as "1.235".
            return df.format(time / 1000000.0)
        }

        /**
         * 将毫秒级时间戳转换为 yyyy-MM-dd HH:mm:ss.SSS 格式
         */
        private fun dealTimeToDate(time: Long): String {
            // A tab is placed before the formatted time, and the instant is rendered in the JVM's
            // default zone, so the same row exports differently on hosts in other zones.
            return "\t" + formatter.format(LocalDateTime.ofInstant(Date(time).toInstant(), ZoneId.systemDefault()))
        }
    }
}
