/*
 * Uses the same latch keyed on version: an entry passes when its end is at least version, and
 * records are skipped until one has an id of at least version, after which all records pass.
 */
package kd.bos.olapServer2.backup.sequenceLog

class StartVersionFilter<T : ISeqLogRecord>(val version: Long) : ISeqLogFilter<T> {

    private var _hasMatch = false

    override fun matchEntry(entry: SeqLogEntry): Boolean {
        return version <= entry.end
    }

    override fun matchRecord(record: T): Boolean {

        if (_hasMatch)
            return true

        val recordVersion = record.id
        // An id of Long.MIN_VALUE never opens the filter, even when version is itself
        // Long.MIN_VALUE.
        if (recordVersion != Long.MIN_VALUE && recordVersion >= version) {
            _hasMatch = true
            return true
        }

        return false
    }

}
