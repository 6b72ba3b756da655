/*
 * Reassembles DML and DDL log records that span several pages into whole records, reading the log
 * either forward (redo) or backward (undo). Each fragment passed to merge is handled in one of
 * three ways: it is returned as is, it is joined with a cached partial record of the same cube and
 * tid (and, for DML, partition), or it is cached while merge returns null. A joined record is
 * returned once it is flagged as both begin and end. When a fragment starts mid-record with
 * nothing cached, findCompleteRecord scans the log again to fetch the whole record. The caches are
 * per-instance state that close clears.
 */
package kd.bos.olapServer2.replication

import java.io.Closeable
import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.replication.LSNUtil.nextFileLSN
import kd.bos.olapServer2.replication.LSNUtil.nextPageLSN
import kd.bos.olapServer2.replication.LSNUtil.prePageLSN

/**
 * isRedoMerger picks the redo or undo merge functions once, at construction. isIndexBuilder makes
 * scan errors log a warning instead of throwing, and the redo paths then cache fragments instead
 * of using scan results.
 */
class RecordMerger(
    private val redoLogger: SeqRedoLogger,
    isRedoMerger: Boolean,
    private val isIndexBuilder: Boolean = false
) : Closeable {

    companion object {

        /**
         * Opens a combined reader over the LSN range for the cube and tid, and returns the first
         * record whose tid matches, or null if none does. The reader is closed by use whether the
         * scan succeeds or fails.
         */
        fun findCompleteRecord(
            redoLogger: SeqRedoLogger,
            cubeId: Int,
            tid: Long,
            leftLsn: Long,
            rightLsn: Long,
            isRedoReader: Boolean = true,
            isIndexBuilder: Boolean = false
        ): RedoRecordWithPage? {
            var res: RedoRecordWithPage? = null
            val context = SlaveLSNContext(leftLsn, rightLsn, -1)
            RedoMergedRecordCombineReader(
                redoLogger, context,
                cubeId, tid, isRedoReader
            ).use {
                try {
                    while (it.next()) {
                        val current = it.current
                        val record = current.record

                        // Only the first match counts; later records with the same tid are not
                        // read.
                        if (record.tid == tid) {
                            res = current
                            break
                        }
                    }
                } catch (t: Throwable) {
                    // Since res is set just before the break, an error always leaves res null, so
                    // index builders get null instead of an exception.
                    if (isIndexBuilder) {
                        OlapLogger.warn("findCompleteRecord error, cubeId: $cubeId, tid: $tid: ${t.message}")
                    } else {
                        throw t
                    }
                }
            }
            return res
        }
    }

    /**
     * Keyed cubeId, then tid, then partitionId, holding a pending partial record with its start
     * page, so each partition of a transaction is assembled on its own.
     */
    val cacheDMLRecords: HashMap<Int, HashMap<Long, HashMap<Int, PageDMLRecord>>> = HashMap()
    /**
     * Keyed cubeId, then tid; DDL fragments have no partition level.
     */
    val cacheDDLRecords: HashMap<Int, HashMap<Long, PageDDLRecord>> = HashMap()

    private val mergeDMLRecordFunc =
        if (isRedoMerger) ::mergeRedoDMLRecord else ::mergeUndoDMLRecord

    private val mergeDDLRecordFunc =
        if (isRedoMerger) ::mergeRedoDDLRecord else ::mergeUndoDDLRecord

    /**
     * Records that are neither DDL nor DML pass through unchanged; null means the fragment was
     * absorbed into a cache.
     */
    fun merge(redoRecordWithPage: RedoRecordWithPage): RedoRecordWithPage? {
        return when (val record = redoRecordWithPage.record) {
            is IDDLRecord -> mergeDDLRecordFunc(redoRecordWithPage)
            is IDMLRecord -> mergeDMLRecordFunc(redoRecordWithPage)
            else -> redoRecordWithPage
        }
    }

    /**
     * Redo order: fragments arrive first page first, so a cached partial always precedes the
     * incoming one.
     */
    fun mergeRedoDMLRecord(page: RedoRecordWithPage): RedoRecordWithPage? {
        val record = page.record as IDMLRecord
        val preCubeRecord = cacheDMLRecords[record.cubeId]
        val prePageRecord = preCubeRecord?.get(record.tid)
        val partitionId = record.partitionId
        val prePartitionPageRecord: PageDMLRecord? = prePageRecord?.get(partitionId)

        return if (preCubeRecord != null && prePageRecord != null && prePartitionPageRecord != null) {
            require(record.tid == prePartitionPageRecord.record.tid)
            // Joins the new fragment onto the cached one; when the result is complete, it keeps
            // the cached fragment's start page.
            val mergeRecord = record.consolidate(prePartitionPageRecord.record)

            // Dropping the partition entry, and then the tid map once it is empty, lets a later
            // record with the same tid start fresh.
            if (mergeRecord.isBofDML() && mergeRecord.isEofDML()) {
                prePageRecord.remove(partitionId)
                if (prePageRecord.isEmpty()) preCubeRecord.remove(record.tid)
                RedoRecordWithPage(prePartitionPageRecord.startPage, mergeRecord as IRedoRecord)
            } else {
                // Still incomplete: the cached entry is updated in place and nothing is emitted
                // yet.
                prePartitionPageRecord.record = mergeRecord
                null
            }

        } else {
            // A record that fits on one page needs no merging.
            if (record.isBofDML() && record.isEofDML()) {
                page
            } else {
                // An end fragment with no cached beginning means reading began mid-record, so the
                // log is rescanned from LSN 0 up to the page after this one, with isRedoReader
                // false.
                if (record.isEofDML()) {
                    //eof but not complete, must find the complete record from the redo log.

                    //累计到一个写入事务的全部数据
                    val completeRecordPage = findCompleteRecord(
                        redoLogger, record.cubeId, record.tid, 0L,
                        nextPageLSN(page.startPage.pageLSN), false, isIndexBuilder
                    )

                    // In index-builder mode the scan result is ignored and the end fragment is
                    // cached instead.
                    if (completeRecordPage != null && !isIndexBuilder) {
                        prePageRecord?.remove(partitionId)
                        if (prePageRecord?.isEmpty() == true) preCubeRecord?.remove(record.tid)
                        RedoRecordWithPage(completeRecordPage.startPage,completeRecordPage.record)
                    } else {
                        addDMLRecordToCache(page, preCubeRecord, prePageRecord)
                        null
                    }

                } else if (record.isBofDML() || isIndexBuilder) {
                    // A begin fragment opens a cache entry; index builders also cache middle
                    // fragments.
                    addDMLRecordToCache(page, preCubeRecord, prePageRecord)
                    null
                } else {
                    // In normal mode, a middle fragment with no cached beginning is dropped.
                    null
                }
            }
        }
    }

    /**
     * Same flow as mergeRedoDMLRecord without the partition level; whenever a complete DDL record
     * is assembled from the cache, it must carry a nonzero cubeId.
     */
    fun mergeRedoDDLRecord(page: RedoRecordWithPage): RedoRecordWithPage? {
        val record = page.record
        require(record is IDDLRecord)

        val preCubeRecord = cacheDDLRecords[record.cubeId]
        val prePageRecord = preCubeRecord?.get(record.tid)
        return if (preCubeRecord != null && prePageRecord != null) {
            require(record.tid == prePageRecord.record.tid)
            val mergeRecord = record.consolidate(prePageRecord.record as IRedoRecord)
            if (mergeRecord.isBofDDL && mergeRecord.isEofDDL) {
                require(record.cubeId != 0)
                preCubeRecord.remove(record.tid)
                RedoRecordWithPage(prePageRecord.startPage, mergeRecord as IRedoRecord)
            } else {
                prePageRecord.record = mergeRecord
                null
            }
        } else {
            if (record.isBofDDL && record.isEofDDL) {
                page
            } else {
                if (record.isEofDDL) {
                    val completeRecordPage = findCompleteRecord(
                        redoLogger, record.cubeId, record.tid, 0,
                        nextPageLSN(page.startPage.pageLSN), false, isIndexBuilder
                    )

                    // No cache cleanup is done here, because no entry exists for this tid in this
                    // branch.
                    if (completeRecordPage != null && !isIndexBuilder) {
                        RedoRecordWithPage(completeRecordPage.startPage,completeRecordPage.record)
                    } else {
                        addDDLRecordToCache(page, preCubeRecord)
                        null
                    }

                } else {
                    // Middle fragments are cached only by index builders; otherwise they are
                    // dropped.
                    if (record.isBofDDL || isIndexBuilder) {
                        addDDLRecordToCache(page, preCubeRecord)
                    }
                    null
                }
            }

        }

    }

    /**
     * Undo order: fragments arrive last page first, so the cached partial is joined with the
     * incoming, earlier fragment.
     */
    fun mergeUndoDMLRecord(page: RedoRecordWithPage): RedoRecordWithPage? {
        val record = page.record as IDMLRecord
        val preCubeRecord = cacheDMLRecords[record.cubeId]
        val prePageRecord = preCubeRecord?.get(record.tid)
        val partitionId = record.partitionId
        val prePartitionPageRecord = prePageRecord?.get(partitionId)

        return if (preCubeRecord != null && prePageRecord != null && prePartitionPageRecord != null) {
            require(record.tid == prePartitionPageRecord.record.tid)
            val mergeRecord = prePartitionPageRecord.record.consolidate(record)

            if (mergeRecord.isBofDML() && mergeRecord.isEofDML()) {
                prePageRecord.remove(partitionId)
                if (prePageRecord.isEmpty()) preCubeRecord.remove(record.tid)
                // The current page is the earliest one, so it becomes the start, while the cached
                // fragment supplies the end page info.
                RedoRecordWithPage(page.startPage, prePartitionPageRecord.endPageInfo, mergeRecord as IRedoRecord)
            } else {
                prePartitionPageRecord.record = mergeRecord
                null
            }

        } else {
            if (record.isBofDML() && record.isEofDML()) {
                page
            } else if (record.isBofDML()) {
                // A begin fragment with no cached end means the rest lies later in the log, so it
                // scans from the page before this one up to the next file LSN after the latest
                // redo file.
                val completeRecordPage = findCompleteRecord(
                    redoLogger, record.cubeId, record.tid,
                    prePageLSN(page.startPage.pageLSN), nextFileLSN(redoLogger.reader.latestRedoFileLsn)
                )

                if (completeRecordPage != null) {

                    prePageRecord?.remove(partitionId)
                    if (prePageRecord?.isEmpty() == true) preCubeRecord?.remove(record.tid)
                    RedoRecordWithPage(completeRecordPage.startPage,completeRecordPage.record)

                } else {
                    addDMLRecordToCache(page, preCubeRecord, prePageRecord)
                    null
                }

            } else if (record.isEofDML()) {
                // Undo sees the end first, so an end fragment opens the cache entry.
                addDMLRecordToCache(page, preCubeRecord, prePageRecord)
                null
            } else {
                // A middle fragment with no cached end is dropped.
                null
            }
        }

    }

    /**
     * Undo counterpart of mergeRedoDDLRecord; a cached partial that is not a DDLRecordV3 throws
     * ClassCastException.
     */
    fun mergeUndoDDLRecord(page: RedoRecordWithPage): RedoRecordWithPage? {
        val record = page.record
        require(record is IDDLRecord)
        val preCubeRecord = cacheDDLRecords[record.cubeId]
        val prePageRecord = preCubeRecord?.get(record.tid)
        return if (preCubeRecord != null && prePageRecord != null) {
            val pageRecord = prePageRecord!!.record
            val mergeRecord = (pageRecord as DDLRecordV3).consolidate(record)
            if (mergeRecord.isBofDDL && mergeRecord.isEofDDL) {
                require(record.cubeId != 0)
                preCubeRecord.remove(record.tid)
                RedoRecordWithPage(page.startPage, mergeRecord as IRedoRecord)
            } else {
                prePageRecord.record = mergeRecord
                null
            }
        } else {
            if (record.isBofDDL && record.isEofDDL) {
                page
            } else if (record.isBofDDL) {
                val completeRecordPage = findCompleteRecord(
                    redoLogger, record.cubeId, record.tid,
                    prePageLSN(page.startPage.pageLSN), nextFileLSN(redoLogger.reader.latestRedoFileLsn)
                )

                if (completeRecordPage != null) {

                    RedoRecordWithPage(completeRecordPage.startPage,completeRecordPage.record)
                } else {
                    addDDLRecordToCache(page, preCubeRecord)
                    null
                }

            } else if (record.isEofDDL) {
                // An end fragment with cubeId 0 fails here, before it is cached.
                require(record.cubeId != 0)
                addDDLRecordToCache(page, preCubeRecord)
                null
            } else {
                null
            }
        }
    }


    /**
     * Replaces any entry for the tid. preCubeRecord must be the map currently cached for this
     * cube, or null, or the entry lands in a detached map.
     */
    private fun addDDLRecordToCache(page: RedoRecordWithPage, preCubeRecord: HashMap<Long, PageDDLRecord>?) {
        val record = page.record as IDDLRecord
        if (preCubeRecord == null) {
            cacheDDLRecords[record.cubeId] = hashMapOf(record.tid to PageDDLRecord(page.startPage, record))
        } else {
            preCubeRecord[record.tid] = PageDDLRecord(page.startPage, record)
        }
    }


    /**
     * Creates whichever of the cube and tid levels are missing; the maps passed in must be the
     * ones held in cacheDMLRecords.
     */
    private fun addDMLRecordToCache(
        page: RedoRecordWithPage,
        preCubeRecord: HashMap<Long, HashMap<Int, PageDMLRecord>>?,
        prePageRecord: HashMap<Int, PageDMLRecord>?
    ) {
        val record = page.record as IDMLRecord
        val partitionId = record.partitionId
        if (preCubeRecord == null) {
            cacheDMLRecords[record.cubeId] = hashMapOf(record.tid to hashMapOf(partitionId to PageDMLRecord(page.startPage, record)))
        } else if (prePageRecord == null) {
            preCubeRecord[record.tid] = hashMapOf<Int, PageDMLRecord>(partitionId to PageDMLRecord( page.startPage,record))
        } else {
            prePageRecord[partitionId] = PageDMLRecord(page.startPage, record)
        }
    }

    /**
     * Any partial records still pending are discarded, so their transactions are never emitted.
     */
    override fun close() {
        cacheDDLRecords.clear()
        cacheDMLRecords.clear()
    }

}
