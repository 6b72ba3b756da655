/*
 * Filter that accepts every entry and record; create returns one shared instance through an
 * unchecked cast, since no T-typed state exists.
 */
package kd.bos.olapServer2.backup.sequenceLog

class AlwaysTrueFilter<T> : ISeqLogFilter<T> {
    companion object {
        private val _default = AlwaysTrueFilter<ISeqLogRecord>()
        fun <T> create(): AlwaysTrueFilter<T> {
            return _default as AlwaysTrueFilter<T>
        }
    }

    override fun matchEntry(entry: SeqLogEntry): Boolean = true

    override fun matchRecord(record: T): Boolean = true
}
