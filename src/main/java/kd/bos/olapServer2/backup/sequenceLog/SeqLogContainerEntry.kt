/*
 * Keeps a lazily loaded array of child log entries, sorted by start, and routes filtering and
 * reading through it. scanEntries fills the cache from getEntriesCore on first use. clearEntries
 * forces a reload, and resetEntries swaps the array by compare-and-set. Reads first test the
 * container against the filter, then visit the matching children in cached order and concatenate
 * their records.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.util.concurrent.atomic.AtomicReference
import kotlin.sequences.emptySequence
import kotlin.sequences.sequence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

abstract class SeqLogContainerEntry<TEntry : SeqLogEntry>(
    strategy: SeqLogNameStrategy,
    name: String?,
) : SeqLogEntry(strategy, name) {
    /**
     * Null means the children are not loaded yet; the array is only ever replaced whole, never
     * edited in place.
     */
    private val _entries: AtomicReference<Array<TEntry>?> = AtomicReference<Array<TEntry>?>()
    protected fun clearEntries() {
        _entries.set(null)
    }

    open fun getEntries() = scanEntries()

    /**
     * Counts reads of the cached array since the last load or prune; at 1000 every child's
     * existence is rechecked.
     */
    private var getEntriesCount = 0

    /**
     * The loop retries whenever another writer changed the reference between the read and the
     * swap, so replaceEntriesFun may run several times per call.
     */
    internal fun resetEntries(replaceEntriesFun: (Array<TEntry>) -> Array<TEntry>) {
        while (true) {
            val oldValue = scanEntries()
            if (_entries.compareAndSet(oldValue, replaceEntriesFun(oldValue))) return
        }
    }

    private fun scanEntries(): Array<TEntry> {
        var entries = _entries.get()
        this.getEntriesCount++
        if (entries == null) {
            this.getEntriesCount = 0
            entries = getEntriesCore()
            // Children starting at 30, 10 and 20 are stored as 10, 20, 30.
            if (entries.size > 1)
                entries.sortBy { it.start }
            this._entries.set(entries)
        } else if (this.getEntriesCount >= 1000) {
            // every 1000 reads, drop cached entries that no longer exist
            this.getEntriesCount = 0
            if (entries.any { !it.exists() }) {
                val newList = entries.filter { it.exists() }
                val oldEntries = entries
                // sliceArray gives a copy with the array's own element type and the survivors'
                // length: with 5 entries and 2 gone, it copies the first three, which are then
                // overwritten by the three survivors.
                entries = entries.sliceArray(newList.indices)
                for (i in entries.indices) {
                    entries[i] = newList[i]
                }
                // If another thread swapped the reference meanwhile, its array is kept, and this
                // pruned copy is only returned.
                this._entries.compareAndSet(oldEntries, entries)
            }
        }
        return entries
    }

    abstract fun getEntriesCore(): Array<TEntry>

    fun <T> getEntries(entryFilter:ISeqLogFilter<in T>): Sequence<SeqLogEntry> {
        if (!entryFilter.matchEntry(this)) return emptySequence()
        return sequence {
            for (entry in getEntries()) {
                if (entryFilter.matchEntry(entry)) {
                    yield(entry)
                }
            }
        }
    }

    override suspend fun <T> read(
        entryFilter:ISeqLogFilter<in T>,
        reader: ISeqLogRecordReader<out T>
    ): Flow<out T> {
        if (!entryFilter.matchEntry(this)) {
            return emptyFlow()
        }
        return flow {
            for (entry in getEntries(entryFilter)) {
                emitAll(entry.read(entryFilter, reader))
            }
        }
    }

    override fun <T> readAsSequence(
        entryFilter: ISeqLogFilter<in T>,
        reader: ISeqLogRecordReader<out T>,
        needCloseThings: NeedCloseThings,
        isPositive: Boolean,
    ): Sequence<T> {
        if (!entryFilter.matchEntry(this)) {
            return SeqLogEntry.createThrowingEmptySequence("", "nothing match")
        }

        return sequence {
            var entries = getEntries(entryFilter)
            // A backward read reverses both the child order and each child's records; reversed()
            // first collects the whole sequence into a list.
            if (!isPositive) entries = entries.asIterable().reversed().asSequence()
            for (entry in entries) {
                var seq = entry.readAsSequence(entryFilter, reader, needCloseThings)
                if (!isPositive) seq = seq.asIterable().reversed().asSequence()
                yieldAll(seq.iterator())
            }
        }
    }

    suspend fun <T : ISeqLogRecord> read(version: Long, reader: ISeqLogRecordReader<out T>): Flow<out T> {
        return read(StartVersionFilter(version), reader)
    }
}
