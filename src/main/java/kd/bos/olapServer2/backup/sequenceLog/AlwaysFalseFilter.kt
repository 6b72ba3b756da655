/*
 * Filter that rejects every entry and record; create hands out one shared instance through an
 * unchecked cast, since no T-typed state exists.
 */
package kd.bos.olapServer2.backup.sequenceLog

class AlwaysFalseFilter<T> : ISeqLogFilter<T> {
    companion object {
        private val _default = AlwaysFalseFilter<ISeqLogRecord>()
        fun <T> create(): AlwaysFalseFilter<T> {
            return _default as AlwaysFalseFilter<T>
        }
    }

    override fun matchEntry(entry: SeqLogEntry): Boolean = false

    override fun matchRecord(record: T): Boolean = false
}
