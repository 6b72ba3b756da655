/*
 * Combines two sequence-log filters with short-circuit logic, applied both to whole entries and to
 * single records. A null receiver returns the other filter itself, so a chain can start from a
 * null filter.
 */
package kd.bos.olapServer2.backup.sequenceLog

infix fun <T> ISeqLogFilter<T>?.and(filter: ISeqLogFilter<T>): ISeqLogFilter<T> {
    this ?: return filter
    return object : ISeqLogFilter<T> {
        override fun matchEntry(entry: SeqLogEntry): Boolean {
            // The right-hand filter is asked only when the left one matches.
            return this@and.matchEntry(entry) && filter.matchEntry(entry)
        }

        override fun matchRecord(record: T): Boolean {
            return this@and.matchRecord(record) && filter.matchRecord(record)
        }
    }
}

infix fun <T> ISeqLogFilter<T>?.or(filter: ISeqLogFilter<T>): ISeqLogFilter<T> {
    this ?: return filter
    return object : ISeqLogFilter<T> {
        override fun matchEntry(entry: SeqLogEntry): Boolean {
            // The right-hand filter is asked only when the left one rejects.
            return this@or.matchEntry(entry) || filter.matchEntry(entry)
        }

        override fun matchRecord(record: T): Boolean {
            return this@or.matchRecord(record) || filter.matchRecord(record)
        }
    }
}
