/*
 * Keeps log entries and records up to a local end time, which is converted once to epoch
 * milliseconds in the system default zone.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDateTime
import java.time.ZoneOffset

class EndTimeFilter<T : ISeqLogRecord >(val endTime: LocalDateTime) : ISeqLogFilter<T>
{
    private val _endTimeLong = endTime.atZone(ZoneOffset.systemDefault()).toInstant().toEpochMilli()
    private val _endDate = endTime.toLocalDate()
    private var _hasNotMatch = false

    override fun matchEntry(entry: SeqLogEntry): Boolean
    {
        val startTime = entry.startTime
        // Entries are compared by date only, so one starting on the end date passes; a null start
        // time passes too.
        if ((startTime != null) && startTime.isAfter(_endDate))
        {
            return false
        }
        return true
    }

    override fun matchRecord(record: T): Boolean
    {
        if (_hasNotMatch)
        {
            return false
        }
        // A record without a time is always kept.
        val beginTime = record.time ?: Long.MIN_VALUE
        if (beginTime == Long.MIN_VALUE)
        {
            return true
        }
        // The flag latches, so after the first later record every following record is rejected;
        // results depend on records arriving in time order.
        if (beginTime > _endTimeLong)
        {
            _hasNotMatch = true
            return false
        }
        return true
    }
}
