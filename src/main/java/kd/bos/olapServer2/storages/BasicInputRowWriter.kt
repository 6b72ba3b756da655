/*
 * Writes dimension-key/measure rows into the workspace's input row list, for normal, calculation,
 * redo and rollback writes. The init block takes the data write lock when locking is enabled,
 * keeps the row list and its segment baseline, wraps the strategy, and asks the creating event for
 * an optional cube observer. Each write goes through the list and, when an observer exists,
 * through the callbacks here, which stamp row tids and update the write counters. Every 524288
 * writes, and on force, the list is flushed, zip tasks are submitted for finished segments, and
 * the lock may be handed to waiting threads. Call force before close so changes are published.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.DimensionKeysBase
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IInputRow
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsIgnoreValue
import kd.bos.olapServer2.dataEntities.asString
import kd.bos.olapServer2.dataEntities.isEqual
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

class BasicInputRowWriter(
        private val cubeWorkspace: CubeWorkspace,
        override val currentCubeWorkspace: AbstractCubeWorkspace,
        override val transaction: WriteTransaction?,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        override val option: InputRowWriterOption)
    : IInputRowWriter,
        ICubeDataObserverContext,
        IMutableDictionaryObserver<IDimensionKeys, IMeasureValues> {
    /**
     * Stays null when option.enableLock is false, because dataLock is then null.
     */
    private var writeLock: Closeable? = null
    private var inputRowList: InputRowList
    private var writeCount: Long = 0
    private var addCount: Long = 0
    private var validWriteCount: Long = 0
    /**
     * Segment count at the last zip submission or row-list reload; trySubmitDataZip submits only
     * segments past this baseline.
     */
    private var initSegmentIndex: Long = 0
    private val creatingEventArgs: InputRowWriterCreatingEventArgs
    private val observer: ICubeDataObserver?
    private val strategy: IAddOrUpdateStrategy<IMeasureValues>?
    private var lastIndex: Long = -1
    override val partitionId = -1
    override val index: Long
        get() = lastIndex
    override val globalIndex: Long
        get() = lastIndex
    override var keyInPartition: IDimensionKeys
        private set
    override val cubeId: Int
    /**
     * Tid the last touched row carried before this writer stamped it, read by the observer through
     * undoTid.
     */
    private var lastUndoTid: Long = -1
    private val dataLock: ICubeDataLock?
        get() = if (option.enableLock) currentCubeWorkspace.dataLock else null
    private val tidMap: IMutableMapLong2Long
        get() = currentCubeWorkspace.tidMap
    private fun getLastSegmentIndex(inputRowList: InputRowList): Long {
        // A segment is 65536 rows, so a count of 200000 gives 3 segments.
        return inputRowList.count shr 16
    }

    private fun incrementWriteCount() {
        ++writeCount
        // The low 19 bits are zero every 524288 writes, so the lock can be yielded at most that
        // often.
        if ((writeCount and 0x7ffffL) == 0L) yieldLock()
    }

    private fun yieldLock() {
        inputRowList.flush()
        trySubmitDataZip()
        val lock = dataLock
        if (lock != null && lock.hasQueuedThreads) { //有其它线程在等
            // The field is cleared before reacquiring so that, if getWriteLock throws, close does
            // not release the lock a second time.
            writeLock?.close()
            writeLock = null
            writeLock = lock.getWriteLock(1800L, TimeUnit.SECONDS)
            // After waiting threads have run, the workspace row list is read again and the segment
            // baseline is reset from it.
            val inputRowList = currentCubeWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            this.inputRowList = inputRowList
            // The counters are published and reset only when the lock was handed over; otherwise
            // they keep growing until force.
            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, writeCount)
            StandardCommandStatistics.inc(CommandStatisticsItem.addCount, addCount) //新增计数
            StandardCommandStatistics.inc(CommandStatisticsItem.validWriteCount, validWriteCount) //有效写入计数（实际值有变化的写入计数）
            validWriteCount = 0
            writeCount = validWriteCount
            addCount = validWriteCount
        }
    }

    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        // This writer is passed as the dictionary observer only when a cube observer exists, so
        // beforeUpdate, onAdded and onUpdated run only in that case.
        val dictObserver = if (observer == null) null else this
        val res = inputRowList.addOrUpdate(key, value, strategy, dictObserver)
        incrementWriteCount()
        // A negative result is treated as a new row: addCount grows and true is returned.
        return if (res < 0) {
            ++addCount
            true
        } else {
            false
        }
    }

    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        // A strategy can refuse to add rows, and the call is then silently dropped.
        if (strategy == null || strategy.allowAdd()) {
            val addIndex = inputRowList.add(key, values)
            // The plain add does not report to an observer, so onAdded is called here by hand.
            onAdded(addIndex, key, values)
            incrementWriteCount()
            ++addCount
        }
    }

    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        // The incoming index is turned into a partition row index before it is used on the list.
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val originValue = inputRowList.getMeasureValues(index)
        val newValues = if (strategy == null) values else strategy.modifiedValue(index, originValue, values)
        // beforeUpdate has to come before the update so the observer sees the old row state at
        // lastIndex.
        beforeUpdate(index)
        val key = inputRowList.update(index, newValues)
        onUpdated(index, key, newValues)
        incrementWriteCount()
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        addOrUpdate(key, value)
    }

    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues, expectRowIndex: Long) {
        val realIndex = inputRowList.add(key, values)
        // A replayed add must land on the same row it was logged at; passing -1 skips the check.
        if (expectRowIndex != -1L && realIndex != expectRowIndex) throw Res.getRuntimeException(
                Res.inputRowWriterException_1,
                cubeWorkspace.metadata.name,
                key.toString(),
                expectRowIndex,
                realIndex)
    }

    override fun update4Redo(partitionId: Int,
                             rowIndex: Long,
                             values: IMeasureValues,
                             expectOldValue: IMeasureValues?) {
        val inputRowList = this.inputRowList
        val newValues = if (strategy == null) values else strategy.modifiedValue(rowIndex, inputRowList.getMeasureValues(rowIndex), values)
        inputRowList.update(rowIndex, newValues)
        // The strategy keeps the values it found before the update in originalValues, and they are
        // checked against the logged old value. The check runs only when the strategy is a
        // LoadOriginalValuesStrategy.
        if (strategy is LoadOriginalValuesStrategy && expectOldValue != null
                && !expectOldValue.isEqual(originalValues)) {
            throw Res.getRuntimeException(
                    Res.inputRowWriterException_2,
                    cubeWorkspace.metadata.name,
                    with(DimensionKeysBase) { inputRowList[rowIndex].key.toString(cubeWorkspace.metadata.dimensions) },
                    expectOldValue.asString(),
                    originalValues.asString())
        }
    }

    override fun addOrUpdate4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues) {
        inputRowList.addOrUpdate(key, values)
    }

    override fun getKeyIndex(key: IDimensionKeys): Long {
        // Lookups count toward the yield interval just like writes.
        incrementWriteCount()
        return inputRowList.getKeyIndex(key)
    }

    override fun beforeUpdate(updateIndex: Long) {
        if (observer != null) {
            lastIndex = updateIndex
            observer.beforeUpdate()
        }
    }

    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (observer != null) {
            setRowTid(addIndex)
            lastIndex = addIndex
            keyInPartition = key
            ++validWriteCount
            observer.onAdded(key, value)
        }
    }

    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        // An update whose values are all ignore values is not stamped, counted or reported.
        if (observer != null && !value.allValuesIsIgnoreValue()) {
            setRowTid(updateIndex)
            keyInPartition = key
            ++validWriteCount
            observer.onUpdated(key, value)
        }
    }

    override val originalValues: IMeasureValues
        get() = when (strategy) {
            is LoadOriginalValuesStrategy -> {
                strategy.originalValues
            }
            is TransactionStrategy -> {
                strategy.originalValues
            }
            else -> {
                throw NotSupportedException("please set loadOriginalValuesEnabled = true")
            }
        }

    private fun trySubmitDataZip() {
        // For example, a baseline of 3 and 5 segments now submits 2 tasks.
        val lastSegmentIndex = getLastSegmentIndex(inputRowList)
        if (lastSegmentIndex > initSegmentIndex) {
            val taskCount = lastSegmentIndex - initSegmentIndex
            val metadataLock = cubeWorkspace.metadataLock
            currentCubeWorkspace.resourcePool.zipTaskExecutor.submit(
                    RuntimeZipTaskExecutor.ZipTaskContext(cubeWorkspace.healthReports,
                            currentCubeWorkspace.resourcePool,
                            metadataLock,
                            currentCubeWorkspace.dataLock), taskCount)
            initSegmentIndex = lastSegmentIndex
            // The row list is read again from the workspace, and the baseline is taken from that
            // list.
            val inputRowList = currentCubeWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            this.inputRowList = inputRowList
        }
    }

    override fun force() {
        inputRowList.flush()
        trySubmitDataZip()
        // The observer is told to force and flush only when some row actually changed.
        if (validWriteCount > 0) { //如果有数据改变
            observer?.onForcePartition()
            observer?.onFlush()
            StandardCommandStatistics.inc(CommandStatisticsItem.validWriteCount, validWriteCount)
            //清空
            validWriteCount = 0
        }
        if (writeCount > 0) {
            //近似写入计数
            StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, writeCount)
            //清空
            writeCount = 0
        }
        if (addCount > 0) {
            //新增计数
            StandardCommandStatistics.inc(CommandStatisticsItem.addCount, addCount)
            addCount = 0
        }
    }

    override fun close() {
        // Only the lock is released; close does not flush or publish counters.
        if (writeLock != null) {
            writeLock!!.close()
        }
    }

    override fun addOrUpdate(row: IInputRow): Boolean {
        return super<IInputRowWriter>.addOrUpdate(row)
    }

    private fun setRowTid(index: Long) {
        if (transaction == null) return
        // Long.MIN_VALUE carries no row and is skipped.
        if (index == Long.MIN_VALUE) return
        // A negative index stands for row -index-1, so -5 stamps row 4.
        val realIndex = if (index >= 0) index else -index - 1
        // The old tid is kept as the undo tid before the row is stamped with this transaction's
        // version.
        lastUndoTid = tidMap[realIndex]
        tidMap[realIndex] = transaction.version
    }

    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        // A row is rolled back only if it still carries rollbackTid, so a row stamped by a later
        // transaction is left alone.
        return tidMap[rowIndex] == rollbackTid
    }

    override val undoTid: Long
        get() = lastUndoTid

    override fun rollback(partitionId: Int, rowIndex: Long, undoTid: Long, undoValues: IMeasureValues) {
        val newValues = if (strategy == null) undoValues else strategy.modifiedValue(rowIndex, inputRowList.getMeasureValues(rowIndex), undoValues)
        beforeUpdate(rowIndex)
        val key = inputRowList.update(rowIndex, newValues)
        // The row's tid and the undo tid go back to the prior values instead of through setRowTid.
        tidMap[rowIndex] = undoTid
        lastUndoTid = undoTid
        // The observer is called directly, so rows whose values are all ignore values are still
        // reported during a rollback.
        if (observer != null) {
            lastIndex = rowIndex
            keyInPartition = key
            ++validWriteCount
            observer.onUpdated(key, newValues)
        }
        incrementWriteCount()
    }

    init {
        creatingEventArgs = InputRowWriterCreatingEventArgs(this)
        val lock = dataLock
        writeLock = lock?.getWriteLock(1800L, TimeUnit.SECONDS)
        try {
            val inputRowList = currentCubeWorkspace.inputRowList
            initSegmentIndex = getLastSegmentIndex(inputRowList)
            this.inputRowList = inputRowList
            // A transaction always needs original values, so rollback data can be captured;
            // TransactionStrategy then wraps the loading strategy.
            val enableLoadOriginalValues = option.enableLoadOriginalValues || transaction != null
            this.strategy = if (enableLoadOriginalValues) {
                val t = LoadOriginalValuesStrategy(strategy, this.cubeWorkspace.metadata.measures)
                if (transaction != null) TransactionStrategy(t, this) else t
            } else strategy
            if (option.enableCreatingEvent) this.cubeWorkspace.inputRowWriterCreating.invoke(this.cubeWorkspace.plugins.context, creatingEventArgs)
            // The observer comes from the event arguments, so a plugin that is run by the creating
            // event can supply it.
            observer = creatingEventArgs.createCubeDataObserver()
        } catch (ex: Throwable) {
            // The lock taken above is released if setup fails, so a failed constructor does not
            // leave the cube write-locked.
            if (writeLock != null) {
                writeLock!!.close()
            }
            throw ex
        }
        lastIndex = -1
        keyInPartition = EmptyDimensionKeys
        cubeId = this.cubeWorkspace.cubeId
    }
}
