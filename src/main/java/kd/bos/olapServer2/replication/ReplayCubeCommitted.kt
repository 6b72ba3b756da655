package kd.bos.olapServer2.replication

import java.io.Closeable

import kd.bos.olapServer2.backup.sequenceLog.SeqRedoLogger
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.IInputRowWriter
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionStatus

/**
 * Replays the redo of one cube between the pages of [lsnContext] into [olapWorkspace], as it stood
 * at [time]: metadata changes written up to [time], and the rows of the transactions committed up
 * to [time]. Transactions in [ignoreTidSet] are treated as never committed.
 *
 * The redo is read twice: the first pass finds the committed transactions and the last record that
 * must be applied, the second applies the records up to it. Inserts of transactions that are not
 * replayed are still written, with undefined measures, so that the row indexes that later records
 * refer to stay where they were. Records whose tid is not newer than the cube's version (what the
 * cube's backup, recovered before the replay, already holds) are skipped.
 */
class ReplayCubeCommitted(
    private val olapWorkspace: OlapWorkspace,
    lsnContext: SlaveLSNContext,
    private val redoLogger: SeqRedoLogger,
    private val cubeId: Int,
    private val cubeName: String,
    private val time: Long,
    private val ignoreTidSet: Set<Long>
) : Closeable {
    // Each pass reads with its own context, because reading moves nextReadPage forward.
    private val startPage = lsnContext.nextReadPage
    private val endPage = lsnContext.nextWritePage
    private val checkPoint = lsnContext.checkPoint

    private val committedTids = HashSet<Long>()
    private var lastApplyIndex = -1L

    private var writer: IInputRowWriter? = null
    private var row: InputRow? = null
    private var needFlush = false

    fun replay() {
        scanCommitted()
        if (lastApplyIndex < 0) return
        applyRecords()
    }

    private fun createReader(): RedoMergedRecordCombineReader {
        return RedoMergedRecordCombineReader(redoLogger, SlaveLSNContext(startPage, endPage, checkPoint), cubeId)
    }

    private fun isInTime(recordWithPage: RedoRecordWithPage): Boolean {
        return recordWithPage.startPage.timestamp <= time
    }

    private fun scanCommitted() {
        createReader().use { reader ->
            var index = 0L
            while (reader.next()) {
                val recordWithPage = reader.current
                val record = recordWithPage.record
                if (record.cubeId == cubeId && isInTime(recordWithPage) && !ignoreTidSet.contains(record.tid)) {
                    when (record) {
                        is ITranStatusRecord -> if (record.tranStatus == TransactionStatus.Committed) {
                            committedTids.add(record.tid)
                            lastApplyIndex = index
                        }
                        is IDDLRecord, is ICubeRecoverRecord -> lastApplyIndex = index
                    }
                }
                index++
            }
        }
    }

    private fun applyRecords() {
        var baseVersion = currentVersion()
        createReader().use { reader ->
            var index = 0L
            while (index <= lastApplyIndex && reader.next()) {
                val recordWithPage = reader.current
                val record = recordWithPage.record
                index++
                // A DDL run outside a transaction carries tid -1: no version to compare.
                if (record.cubeId != cubeId || record.tid in 0..baseVersion) continue
                val isApplied = isInTime(recordWithPage) && !ignoreTidSet.contains(record.tid)
                when (record) {
                    is IDDLRecord -> if (isApplied) {
                        closeWriter()
                        record.replayDDL(olapWorkspace)
                        tryGetCube()?.transactionManager?.updateVersion(record.tid)
                    }
                    is ICubeRecoverRecord -> if (isApplied) {
                        closeWriter()
                        record.recoveryCube(olapWorkspace, redoLogger.redoPath, getBackupPath(),
                            recordWithPage.startPage.pageLSN, true)
                        baseVersion = currentVersion()
                    }
                    is IDMLRecord -> {
                        val cube = tryGetCube() ?: continue
                        val currentWriter = writer ?: cube.createWriter(option = replayWriterOption).also {
                            writer = it
                            row = InputRow(cube.metadata)
                        }
                        record.replayDML(cube, currentWriter, row!!, !committedTids.contains(record.tid), true)
                        needFlush = true
                    }
                    is ITranStatusRecord -> when (record.tranStatus) {
                        TransactionStatus.Committed, TransactionStatus.Aborted -> {
                            closeWriter()
                            if (committedTids.contains(record.tid)) {
                                tryGetCube()?.transactionManager?.updateVersion(record.tid)
                            }
                        }
                        else -> Unit
                    }
                }
            }
        }
        closeWriter()
    }

    private fun closeWriter() {
        val currentWriter = writer ?: return
        writer = null
        row = null
        try {
            if (needFlush) currentWriter.force()
        } finally {
            needFlush = false
            currentWriter.close()
        }
    }

    private fun tryGetCube(): CubeWorkspace? {
        val name = olapWorkspace.metadata.cubes.tryGetCubeNameById(cubeId) ?: cubeName
        return olapWorkspace.tryGet(name)?.takeIf { it.cubeId == cubeId }
    }

    private fun currentVersion(): Long {
        return tryGetCube()?.transactionManager?.lastCommittedTransactionId ?: 0L
    }

    /**
     * The archive folder of the redo logger is the backup folder's increment folder; without one,
     * the recovery files are looked up beside the redo.
     */
    private fun getBackupPath(): String {
        val archivePath = redoLogger.archivePath ?: return redoLogger.redoPath
        return Paths.toFile(archivePath).parent ?: redoLogger.redoPath
    }

    override fun close() {
        closeWriter()
    }

    companion object {
        // The replayed rows raise no writer-creating event, so no redo is written for them.
        private val replayWriterOption = InputRowWriterOption(enableLock = true, enableCreatingEvent = false,
            enableObserver = true, enableLoadOriginalValues = false, writeToBase = true)
    }
}
