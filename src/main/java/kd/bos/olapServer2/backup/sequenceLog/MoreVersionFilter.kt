/*
 * Selects records whose id is in a version set. An entry passes if its range overlaps the sorted
 * set's min–max. Once the largest version matches, every later record is rejected. An empty set
 * matches nothing.
 */
package kd.bos.olapServer2.backup.sequenceLog

class MoreVersionFilter<T : ISeqLogRecord>(versions: Array<Long>) : ISeqLogFilter<T> {
    private val _versions: Array<Long> = versions.sortedArray()
    private var _hasMatchEnd = false
    override fun matchEntry(entry: SeqLogEntry): Boolean {
        return if (_versions.isEmpty()) false else _versions.first() <= entry.end && entry.start <= _versions.last()
    }

    override fun matchRecord(record: T): Boolean {
        if (_versions.isEmpty() || _hasMatchEnd) return false
        val id = record.id
        return if (_versions.contains(id)) {
            if (id == _versions.last()) _hasMatchEnd = true
            true
        }
        else
            false
    }
}
