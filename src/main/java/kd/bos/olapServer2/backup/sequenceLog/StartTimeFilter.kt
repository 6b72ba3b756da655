/*
 * Selects sequence-log data from a start time onward. An entry is kept unless its end date falls
 * before the start date. Records are rejected until the first one at or after the start instant,
 * and from then on every record passes.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset

class StartTimeFilter<T : ISeqLogRecord>(val startTime: LocalDateTime) : ISeqLogFilter<T> {

    private var _hasMatch = false
    /**
     * The start time is read in the system default zone and turned into epoch millis for
     * comparison with record.time.
     */
    private val _startTimeLong = startTime.atZone(ZoneOffset.systemDefault()).toInstant().toEpochMilli()
    private val _startDate = startTime.toLocalDate()

    override fun matchEntry(entry: SeqLogEntry): Boolean {
        return entry.endTime?.isBefore(_startDate) != true
    }

    override fun matchRecord(record: T): Boolean {

        if (_hasMatch)
            return true

        // A null time becomes Long.MIN_VALUE, so an undated record never opens the filter.
        val beginTime = record.time ?: Long.MIN_VALUE
        if (beginTime >= _startTimeLong) {
            _hasMatch = true
            return true
        }

        return false
    }

}
