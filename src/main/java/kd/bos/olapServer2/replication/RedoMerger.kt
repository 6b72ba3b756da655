/*
 * Turns a page iterator into a stream of merged records. Pages are unpacked into a queue of
 * records tagged with their page and filtered by cube and transaction. Each queued record is then
 * given to recordMerger.merge until one produces a current record. The queue is refilled only when
 * it is empty, and every page taken moves lsnContext.nextReadPage forward by one page, so the
 * shared context shows how far reading has gone.
 */
package kd.bos.olapServer2.replication

import java.util.ArrayDeque

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger

class RedoMerger(redoLogger: SeqRedoLogger,
                 private val redoPageItr: Iterator<ReadedRedoPage>,
                 private val lsnContext: SlaveLSNContext,
                 private val cubeId: Int? = null,
                 private val tid: Long? = null,
                 isIndexBuilder: Boolean = false
) : AbstractRecordMerger(redoLogger, isIndexBuilder = isIndexBuilder) {

    private var redoPageRecords: ArrayDeque<RedoRecordWithPage> = ArrayDeque()

    init {
        // A tid filter also needs a cubeId, because records match on both fields.
        require(this.tid == null || this.cubeId != null)
    }

    /**
     * Returns true with _current set to the first merge result that is not null. When the queue
     * runs dry it refills from later pages, and it returns false only when all pages are used up.
     */
    override fun next(): Boolean {
        offerPageRecord()
        while (redoPageRecords.isNotEmpty()) {
            val redoRecordWithPage = redoPageRecords.poll()
            _current = recordMerger.merge(redoRecordWithPage)
            if (_current != null) {
                return true
            }
            //入缓存失败, 重新读取.
            offerPageRecord()
        }
        return false
    }

    private fun offerPageRecord() {
        // Keeps taking pages while every record is filtered out, so one call may consume several
        // pages.
        while (redoPageRecords.isEmpty() && redoPageItr.hasNext()) {
            val page = redoPageItr.next()
            while (page.hasNext()) {
                val record = page.next()
                val redoRecord = RedoRecordWithPage(RedoPageInfo(page), record)
                // With tid set, both cube and tid must match; with only cubeId set, the cube must
                // match; with neither set, every record is kept.
                when {
                    tid != null -> {
                        if (record.cubeId == cubeId &&
                                record.tid == tid) {
                            redoPageRecords.offer(redoRecord)
                        }
                    }
                    cubeId != null -> {
                        if (record.cubeId == cubeId) {
                            redoPageRecords.offer(redoRecord)
                        }
                    }
                    else -> {
                        redoPageRecords.offer(redoRecord)
                    }
                }
            }
            // The cursor advances once per page, even for pages that gave no matching records.
            lsnContext.nextReadPage = LSNUtil.nextPageLSN(lsnContext.nextReadPage)
        }
    }

    override fun close() {
        recordMerger.close()
    }
}
