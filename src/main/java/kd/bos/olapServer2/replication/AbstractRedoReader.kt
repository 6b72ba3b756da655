/*
 * Redo reader that hands next and current straight to its merger. It also exposes the merger's
 * caches of partial DDL and DML records so callers can check for leftover work.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable

import kd.bos.olapServer2.collections.IReferenceIterator

abstract class AbstractRedoReader : IReferenceIterator<RedoRecordWithPage>, Closeable {

    abstract val redoPageItr: Iterator<ReadedRedoPage>
    abstract val merger: AbstractRecordMerger

    override val current: RedoRecordWithPage
        get() = merger.current

    override fun next(): Boolean {
        return merger.next()
    }

    @get: JvmName("getCacheDDLRecords")
    val cacheDDLRecords: HashMap<Int, HashMap<Long, PageDDLRecord>>
        get() = merger.recordMerger.cacheDDLRecords

    val existUnCompleteRecord: Boolean
        get() {
            // True when any inner cache map is non-empty, whether in the per-cube DDL map or at
            // the deepest level of the DML maps.
            return cacheDDLRecords.any { it.value.size > 0 } || cacheDMLRecords.any { it.value.any { it.value.size > 0 } }
        }

    @get:JvmName("getCacheDMLRecords")
    val cacheDMLRecords: HashMap<Int, HashMap<Long, HashMap<Int, PageDMLRecord>>>
        get() = merger.recordMerger.cacheDMLRecords


}
