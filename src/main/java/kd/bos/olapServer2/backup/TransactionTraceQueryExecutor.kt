/*
 * Traces the change history of a set of cells for one measure. run resolves each cell key to a
 * stored row index and builds a CellInfo per matched key. It then opens a redo reader that walks
 * pages backwards from the current LSN, or the token if that is lower, down to the deadline time.
 * RedoTraceIterable keeps only the pages whose records touch a tracked cell. Tracing stops early
 * on structural DDL or cube recovery, or once every tracked cell has reached its insert record;
 * the returned wrapper holds the reader in NeedCloseThings so the caller can close it.
 */
package kd.bos.olapServer2.backup

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.min
import kd.bos.olapServer2.backup.sequenceLog.NeedCloseThings
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataEntities.InputRow
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.query.QueryBuilder
import kd.bos.olapServer2.replication.AbstractDMLRecord
import kd.bos.olapServer2.replication.DDLRecord
import kd.bos.olapServer2.replication.DDLRecordV0
import kd.bos.olapServer2.replication.DDLRecordV3
import kd.bos.olapServer2.replication.DMLRecord
import kd.bos.olapServer2.replication.DMLRecordV2
import kd.bos.olapServer2.replication.DMLRecordV3
import kd.bos.olapServer2.replication.IDDLRecord
import kd.bos.olapServer2.replication.IDMLRecord
import kd.bos.olapServer2.replication.IRedoRecord
import kd.bos.olapServer2.replication.RedoPageRecords
import kd.bos.olapServer2.replication.RedoType
import kd.bos.olapServer2.replication.ReplicationMaster
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.RowIndexUtil
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator
import kd.bos.olapServer2.transactions.TraceUndoSequenceReader

/**
 * When token is non-null it caps the newest LSN that is read. deadlineTime is the oldest page time
 * still kept. Each map in cellKeys must name one member for every dimension of the cube.
 */
class TransactionTraceQueryExecutor(
    private val master: ReplicationMaster,
    private val cubeWorkspace: CubeWorkspace,
    private val cellKeys: List<Map<String, String>>,
    private val measureName: String,
    private val token: Long?,
    private val deadlineTime: LocalDateTime
) {

    /**
     * Holds one tracked cell. cellKeyIndex is the same position in cellKeys and in the cellInfos
     * array. partitionId is -1 when the cube has no partitions. hasNext stays true until the
     * insert record for this row has been seen, after which the cell is no longer matched.
     */
    private class CellInfo(
        val cube: Cube,
        var rowKey: IntArray,
        val storageName: String,
        val partitionId: Int,
        val partitionRowIndex: Long,
        val row: InputRow,
        var hasNext: Boolean = true,
        val cellKeyIndex: Int = -1
    )

    /**
     * Returned when no cell key matched a stored row, so no redo reader is opened.
     */
    private class EmptyIterable : IRedoTraceInfoIterable {
        override fun iterator(): IRedoTraceInfoIterator = object : IRedoTraceInfoIterator {
            override fun getCurrentDeadlineTime(): Long? = null

            override fun hasNext(): Boolean = false

            override fun next(): RedoPageTraceInfo = throw NoSuchElementException()
        }
    }

    /**
     * Filters the pages from unIterator, which arrive newest first, against the shared cellInfos
     * array. The flags on those cells and canContinue persist across iterators made by iterator().
     */
    private class RedoTraceIterable(
        private val cube: Cube,
        private val unIterator: Iterator<RedoPageRecords>,
        private val measurePosition: Int,
        private val cellInfos: Array<CellInfo?>
    ) : IRedoTraceInfoIterable {

        /**
         * Becomes false on a stopping DDL command, on cube recovery, or when no tracked cell is
         * still open. Once false, no further page is parsed, even by a new iterator.
         */
        private var canContinue: Boolean = true

        override fun iterator(): IRedoTraceInfoIterator = object : IRedoTraceInfoIterator {
            private var current: RedoPageTraceInfo? = null

            private var _currentDeadlineTime: Long? = null
            override fun getCurrentDeadlineTime(): Long? = _currentDeadlineTime

            // Pulls pages until one yields matched records and caches it in current. The deadline
            // is updated to each page's timestamp, including pages that matched nothing.
            override fun hasNext(): Boolean {
                var hasNext = false
                while (canContinue && unIterator.hasNext()) {
                    val page = unIterator.next()
                    this._currentDeadlineTime = page.timeStamp
                    val res = pageParser(page)
                    if (res != null) {
                        hasNext = true
                        current = res
                        break
                    }
                }
                return hasNext
            }

            // Does not advance. It returns the page cached by the last successful hasNext, so
            // callers must call hasNext before each next.
            override fun next(): RedoPageTraceInfo = current
                ?: throw NoSuchElementException()
        }

        /**
         * Returns true only for a DML insert whose row belongs to a still-open cell, and that cell
         * is then closed. Old DMLRecord matches on row index alone, while V2 and V3 match both
         * partition and row index. Non-DML records return false.
         */
        private fun execInsert(
            cellInfos: Array<CellInfo?>, record: IRedoRecord, current: RedoRecordTraceInfo
        ): Boolean = if (record is AbstractDMLRecord) {
            when (record) {
                is DMLRecord -> {
                    filterCell(cellInfos) { cell ->
                        if (record.rowIndex == cell.partitionRowIndex) {
                            // an insert is the oldest record of the cell
                            cell.hasNext = false
                            current.cellKeyIndex = cell.cellKeyIndex
                            Pair(true, true)
                        } else {
                            Pair(false, false)
                        }
                    }
                }

                is DMLRecordV2, is DMLRecordV3 -> {
                    val pid = record.partitionId
                    val rowIndex = record.rowIndex
                    filterCell(cellInfos) { cell ->
                        if (cell.partitionId == pid && cell.partitionRowIndex == rowIndex) {
                            // an insert is the oldest record of the cell
                            cell.hasNext = false
                            current.cellKeyIndex = cell.cellKeyIndex
                            Pair(true, true)
                        } else {
                            Pair(false, false)
                        }
                    }
                }

                else -> throw Res.getNotSupportedException("not support record type")
            }
        } else {
            false
        }

        // fn yields (found, stop); the first cell that stops decides the result
        private fun filterCell(
            cells: Array<CellInfo?>,
            fn: (cellInfo: CellInfo) -> Pair<Boolean, Boolean>
        ): Boolean {
            var found = false
            // Null entries, which are unmatched cell keys, and cells that are already closed are
            // skipped. If no cell stops the loop, the result is false.
            for (cell in cells) {
                if (cell != null && cell.hasNext) {
                    val (f, isBreak) = fn(cell)
                    if (isBreak) {
                        found = f
                        break
                    }
                }
            }
            return found
        }

        /**
         * Buffers DDL command text that may be split across records. Records arrive newest first,
         * so each piece is prepended to rebuild the command in its original order.
         */
        val ddlCommandStr = StringBuilder()

        /**
         * Parses the buffered text as JSON into MetadataCommandInfo and then clears it. Tracing
         * stops when the command does any of these: drops a member (unless ignoreMember), creates
         * or drops a dimension, repairs the cube or a partition, or creates a member in a
         * partition-associated dimension.
         */
        private fun dealPrevDDLCommand(ignoreMember: Boolean = false) {
            if (ddlCommandStr.isNotEmpty()) {
                val commandStr = ddlCommandStr.toString()
                val metaCmdInfo = JsonHelper.mapper
                    .readValue(commandStr, MetadataCommandInfo::class.java)
                canContinue =
                    if ((metaCmdInfo.metadataType == MetadataTypes.Member && metaCmdInfo.action == CommandTypes.drop && !ignoreMember) ||
                        (metaCmdInfo.metadataType == MetadataTypes.Dimension && (metaCmdInfo.action == CommandTypes.drop || metaCmdInfo.action == CommandTypes.create)) ||
                        (metaCmdInfo.metadataType == MetadataTypes.Cube && metaCmdInfo.action == CommandTypes.repair) ||
                        (metaCmdInfo.metadataType == MetadataTypes.Partition && metaCmdInfo.action == CommandTypes.repair) ||
                        dealPartitionDimension(metaCmdInfo)
                    ) {
                        false
                    } else {
                        true
                    }
                ddlCommandStr.clear()
            }
        }

        /**
         * Only matters for partitioned cubes. When a member is created in a dimension associated
         * with partitioning, it returns true. The second element of the validated owner name is
         * taken as the dimension name.
         */
        private fun dealPartitionDimension(metaCmdInfo: MetadataCommandInfo): Boolean {
            return if (cube.enabledPartition &&
                metaCmdInfo.action == CommandTypes.create &&
                metaCmdInfo.metadataType == MetadataTypes.Member
            ) {
                val entityNames = StringValidator.validateOwnerUniqueName(
                    cube,
                    metaCmdInfo.ownerUniqueName, MetadataTypes.Member
                )
                val dimensionName = entityNames[1]
                val dimension = cube.dimensions[dimensionName]
                cube.partitionItems.associatedDimension.contains(dimension)
            } else {
                false
            }
        }

        /**
         * Builds the trace info for one page, with one RedoRecordTraceInfo per record carrying its
         * tid. Only matched records are kept. It returns null when nothing matched, which makes
         * hasNext move on to the next page.
         */
        private fun pageParser(page: RedoPageRecords): RedoPageTraceInfo? {
            val res = RedoPageTraceInfo(
                page.lsn, page.timeStamp, mutableListOf()
            )
            var hasNext: Boolean
            for (recordWithPage in page.records) {
                if (!canContinue)
                    break
                val record = recordWithPage.record
                val current = RedoRecordTraceInfo(record.tid)
                hasNext = when (record.redoType) {
                    RedoType.INSERT -> {
                        // A pending DDL command is evaluated before any DML record is matched. A
                        // stopping command therefore ends the trace before this and all older
                        // records.
                        dealPrevDDLCommand()
                        if (canContinue) {
                            execInsert(
                                cellInfos, record, current
                            )
                        } else
                            false
                    }

                    // Updates and compensations match on partition and row index, but they do not
                    // close the cell; only its insert does that.
                    RedoType.UPDATE, RedoType.Compensation -> {
                        dealPrevDDLCommand()
                        if (canContinue) {
                            val dmlRecord = record as IDMLRecord
                            run {
                                val pid = dmlRecord.partitionId
                                val rowIndex = dmlRecord.rowIndex
                                filterCell(cellInfos) { cell ->
                                    if (cell.partitionId == pid && cell.partitionRowIndex == rowIndex) {
                                        current.cellKeyIndex = cell.cellKeyIndex
                                        Pair(true, true)
                                    } else {
                                        Pair(false, false)
                                    }
                                }
                            }
                        } else false
                    }

                    // Metadata records only feed the DDL buffer and never become result entries.
                    RedoType.METADATA -> {
                        record as IDDLRecord
                        val commandStr = record.getDDLCommand()
                        when (record) {
                            is DDLRecord, is DDLRecordV0 -> {
                                // Reading backwards, an end-of-DDL piece marks the start of an
                                // older command. The newer command already buffered is complete,
                                // so it is evaluated first.
                                if (record.isEofDDL) dealPrevDDLCommand()
                                ddlCommandStr.insert(0, commandStr)
                            }

                            is DDLRecordV3 -> {
                                // A V3 record carries a whole command, so it is evaluated at once.
                                // Member drops are ignored for it.
                                ddlCommandStr.insert(0, commandStr)
                                dealPrevDDLCommand(true)
                            }

                            else -> {
                                throw Res.getNotSupportedException("not support record type")
                            }
                        }
                        false
                    }

                    RedoType.CubeRecover -> {
                        // A cube recovery ends tracing at this record, since older history is not
                        // followed past it.
                        canContinue = false
                        false
                    }

                    RedoType.TranStatus -> false
                }
                // After an unmatched record, tracing stops if no cell is still open. For example,
                // with two keys where one is unmatched (null) and the other's insert was just
                // seen, none remain, so canContinue becomes false.
                if (hasNext) {
                    res.records.add(current)
                } else if (cellInfos.none { it != null && it.hasNext }) {
                    canContinue = false
                }
            }
            // Page timestamps are in milliseconds and are truncated to whole seconds before
            // formatting in the system zone. For example, 12345 ms becomes second 12.
            if (res.records.isNotEmpty()) {
                val timeStr = Instant
                    .ofEpochSecond(res.timeStamp / 1000)
                    .atZone(ZoneId.systemDefault())
                    .toLocalDateTime()
                    .format(dateFormat)
                res.records.forEach {
                    it.time = timeStr
                    // Resets the InputRow of each cell matched on this page.
                    cellInfos[it.cellKeyIndex]?.row?.reset()
                }
                return res
            } else {
                return null
            }
        }
    }

    /**
     * Requires redo writing to disk on the master. Every cell key is resolved first. The redo
     * reader is only opened when at least one key matched a stored row.
     */
    fun run(): RedoTraceIterableWrapper {

        if (!master.conf._master.enableWriteDisk) {
            throw Res.getNotSupportedException(Res.transactionTraceQueryExecutorException_4)
        }
        val cube = cubeWorkspace.metadata
        val measure = cube.measures[measureName]
        val measurePosition = measure.position
        // Only the measure at position 0 can be traced; any other position is rejected.
        if (measurePosition != 0) {
            throw IllegalArgumentException(Res.transactionTraceQueryExecutorException_3.toString())
        }
        // Row lookups run under the metadata read lock, so dimensions and members stay fixed for
        // the whole batch.
        val rowIndexListWithNull = cubeWorkspace.metadataLock.readLock.use {
            cellKeys.map { cellKey ->
                queryRowIndex(
                    cube,
                    cellKey
                )
            }.toTypedArray()
        }
        val rowIndexList = rowIndexListWithNull.filterNotNull()
        if (rowIndexList.isEmpty()) {
            return RedoTraceIterableWrapper(EmptyIterable())
        }

        val cellInfos = arrayOfNulls<CellInfo>(cellKeys.size)
        cellKeys.forEachIndexed { cellKeyIndex, cellKey ->
            val rowIndex = rowIndexListWithNull[cellKeyIndex]
            if (rowIndex != null) {

                // rowKey maps each dimension position to the member position. The storage name
                // follows a precedence order. For example, one DynamicCalcAndStored member plus
                // one DynamicCalc member gives "DynamicCalc"; with neither, it stays "Stored".
                val rowKey = IntArray(cube.dimensions.count)
                var dynamicCalcAndStored = false
                var dynamicCalc = false
                var currentStorage = "Stored"
                for (entry in cellKey) {
                    val dim = cube.dimensions[entry.key]
                    val dimIndex = dim.position
                    val member = dim.members[entry.value]
                    if (member.storageType == MemberStorageTypes.DynamicCalcAndStored)
                        dynamicCalcAndStored = true
                    if (member.storageType == MemberStorageTypes.DynamicCalc)
                        dynamicCalc = true
                    rowKey[dimIndex] = member.position
                }
                if (dynamicCalc) currentStorage = "DynamicCalc"
                else if (dynamicCalcAndStored) currentStorage = "DynamicCalcAndStored"
                val realCube: Cube
                val partitionId: Int
                // For partitioned cubes, the global row index is split into a partition position
                // and a row index within that partition. The partition's own metadata is used for
                // the cell.
                if (cube.enabledPartition) {
                    val partitionPosition = RowIndexUtil.getPartitionPosition(rowIndex)
                    realCube = cubeWorkspace.metadata.getPartitionCubeMetadata(
                        cubeWorkspace.metadata.partitionItems[partitionPosition]
                    )
                    partitionId = partitionPosition
                } else {
                    realCube = cube
                    partitionId = -1
                }
                val partitionRowIndex = RowIndexUtil.getPartitionRowIndex(rowIndex)
                cellInfos[cellKeyIndex] = CellInfo(
                    realCube,
                    rowKey,
                    currentStorage,
                    partitionId,
                    partitionRowIndex,
                    InputRow(realCube),
                    cellKeyIndex = cellKeyIndex
                )
            }
        }
        val masterTransactionContext = master.transactionContext
        // The deadline is converted to epoch milliseconds in the system zone so it compares
        // directly with page timestamps.
        val endTimeLong = deadlineTime
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        val needCloseThings = NeedCloseThings()
        val iterator = getRedoIterator(
            masterTransactionContext.currentLsn,
            cubeWorkspace.cubeId,
            rowIndexList,
            endTimeLong,
            needCloseThings
        )
        return RedoTraceIterableWrapper(
            RedoTraceIterable(
                cube, iterator,
                measurePosition, cellInfos
            ),
            needCloseThings
        )
    }

    /**
     * Reads from LSN 0 up to min(currentLsn, token). For example, with currentLsn 500: token 300
     * reads up to 300, token 800 or null reads up to 500. The reader is registered in
     * needCloseThings before iteration, so the wrapper can close it.
     */
    private fun getRedoIterator(
        maxLsn: Long,
        cubeId: Int,
        rowIndexList: List<Long>,
        endTimeLong: Long,
        needCloseThings: NeedCloseThings
    ): Iterator<RedoPageRecords> {
        val reader = TraceUndoSequenceReader(
            0,
            min(maxLsn, token ?: maxLsn),
            cubeId,
            rowIndexList,
            master.replicationContext.workspace
        )
        needCloseThings.add(reader)
        // pages are read backwards; stop once they are older than the deadline
        return reader.takeWhile { it.timeStamp >= endTimeLong }.iterator()
    }

    /**
     * Checks only that the key count equals the dimension count. It adds one filter per entry,
     * asks for at most one row with its row index, and excludes dynamic calculation results. It
     * returns null when no stored row exists. The reader is closed by use in every case.
     */
    private fun queryRowIndex(cube: Cube, cellKey: Map<String, String>): Long? {
        val dims = cube.dimensions
        if (cellKey.keys.size != dims.count) {
            throw Res.getIllegalArgumentException(
                Res.transactionTraceQueryExecutorException_1,
                cellKey
            )
        }
        val builder = QueryBuilder(cube)
        cellKey.forEach {
            builder.addFilter(it.key, listOf(it.value))
        }
        builder.query.includeRowIndexField = true
        builder.query.top = 1
        builder.query.excludeDynamicCalcResult = true
        val query = builder.query
        val session = cubeWorkspace.createQuerySession(query, false)
        val reader = session.createReader()
        return reader.use {
            if (it.next()) {
                val rowIndexField =
                    it.selectFields["__rowIndex__"] as IRowIndexSelectField
                rowIndexField.current
            } else
                null
        }
    }

    /**
     * Forwards the IRedoRecord properties to realRecord and carries extra trace fields alongside
     * it.
     */
    private class RedoRecordWrapper(
        val realRecord: IRedoRecord,
        var measureValue: Any? = null,
        var storageName: String = "",
        var cellKeyIndex: Int = 0
    ) : IRedoRecord {
        override val cubeId: Int get() = realRecord.cubeId
        override val isOlapLevel: Boolean get() = realRecord.isOlapLevel
        override val redoType: RedoType get() = realRecord.redoType
        override val tid: Long get() = realRecord.tid
    }

    companion object {
        /**
         * Formats trace times to the second on a 24-hour clock.
         */
        private val dateFormat =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}
