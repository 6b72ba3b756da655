/*
 * Keeps entries that start at or below a version and records up to it; a record with id
 * Long.MIN_VALUE is kept, and after the first id above the version the flag rejects every later
 * record.
 */
package kd.bos.olapServer2.backup.sequenceLog

class EndVersionFilter<T : ISeqLogRecord >(val version: Long) : ISeqLogFilter<T>
{
    private var _hasNotMatch = false

    override fun matchEntry(entry: SeqLogEntry): Boolean
    {
        return (entry.start <= version)
    }

    override fun matchRecord(record: T): Boolean
    {
        if (_hasNotMatch)
        {
            return false
        }
        if (record.id == Long.MIN_VALUE)
        {
            return true
        }
        if (record.id > version)
        {
            _hasNotMatch = true
            return false
        }
        return true
    }
}
