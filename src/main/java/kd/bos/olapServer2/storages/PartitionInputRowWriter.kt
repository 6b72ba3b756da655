/*
 * Routes dimension-key and measure rows into per-partition sub-cube workspaces, picking the
 * partition by matching each key against the cube's partition items and keeping one partition's
 * input row list, write lock and counters current at a time. Moving to another partition flushes
 * the current list, reports statistics, submits zip tasks for newly filled segments, releases the
 * old lock and takes the new partition's write lock. The calc, redo and rollback entry points all
 * share this routing. The writer also acts as the context for an optional data observer, exposing
 * the current row index, key and original values, and stamps transaction versions into the
 * partition's tid map.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.concurrent.TimeUnit
import kotlin.system.measureNanoTime

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionaryObserver
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsIgnoreValue
import kd.bos.olapServer2.dataEntities.asString
import kd.bos.olapServer2.dataEntities.isEqual
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.BaseAndCachePartitionMetadata
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.performanceStatistics.CommandStatisticsItem
import kd.bos.olapServer2.performanceStatistics.StandardCommandStatistics
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.plugins.InputRowWriterCreatingEventArgs
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.WriteTransaction

internal class PartitionInputRowWriter(
        private val cubeWorkspace: CubeWorkspace,
        override val transaction: WriteTransaction?,
        strategy: IAddOrUpdateStrategy<IMeasureValues>?,
        private val subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>,
        override val option: InputRowWriterOption) :

        IInputRowWriter, ICubeDataObserverContext, IMutableDictionaryObserver<IDimensionKeys,IMeasureValues>
{
    private val metadata: Cube get() = cubeWorkspace.metadata
    /**
     * Throws until a partition has been selected, so it can only be read after one of the
     * getSubInputRowList overloads has run.
     */
    private val currentTidMap: IMutableMapLong2Long get() = currentCubeWorkspace?.tidMap ?:throw RuntimeException()
    private val creatingEventArgs = InputRowWriterCreatingEventArgs(this)
    /**
     * Accumulates the nanoseconds spent waiting for partition write locks.
     */
    private var _lockTime = 0L
    private val dataObserver : ICubeDataObserver?
    private var currentLock:Closeable? = null
    private var currentInputRowList: InputRowList? = null
    override var currentCubeWorkspace: PartitionCubeWorkspace? = null
    /**
     * Segment index (row count shifted right by 16) when the current list became current; flushing
     * compares the later index against it to count newly filled segments.
     */
    private var currentPartitionInitSegmentIndex = 0L
    /**
     * Starts at -1, so the first routed write always goes through switchInputRowList.
     */
    override var partitionId = -1
        private set

    private var currentPartitionItem : IPartitionItem = EmptyPartitionItem
    /**
     * Placeholder wrappers until the first switch; every switch replaces both with instances bound
     * to the new partition.
     */
    private var currentMarkKey: MarkDimensionKeys = MarkDimensionKeys(metadata, EmptyDimensionKeys)
    private var currentUnMarkKey: UnMarkDimensionKeys = UnMarkDimensionKeys(metadata,currentPartitionItem,currentMarkKey)
    private val strategy:IAddOrUpdateStrategy<IMeasureValues>?
    private val matchContext:Array<Any?>
    /**
     * Writes made in the current partition since the last flush; flushing moves it into writeCount
     * and resets it to zero.
     */
    private var partitionWriteCount: Long = 0
    private var writeCount: Long = 0
    private var addCount: Long = 0
    /**
     * Writes the observer was told about since the last flush; a nonzero value triggers
     * onForcePartition and sets hasValidWrite, which is never cleared.
     */
    private var partitionValidWriteCount:Long = 0
    private var hasValidWrite: Boolean = false
    /**
     * Partition for which resetDSVersion last ran; -1 until the first redo call.
     */
    private var lastPartitionPosition:Int

    /**
     * Takes a position that was already matched, so getKeyIndex can reuse the same position when
     * building the global row index.
     */
    private fun getSubInputRowList(key: IDimensionKeys, partitionPosition:Int): InputRowList{
        val subInputRowList = getSubInputRowList(partitionPosition)
        currentMarkKey.baseKeys = key
        return subInputRowList
    }

    /**
     * baseKeys is set only after routing because a switch replaces currentMarkKey, and a key set
     * on the old wrapper would be lost.
     */
    private fun getSubInputRowList(key: IDimensionKeys): InputRowList{
        val partitionPosition = metadata.partitionItems.match(key, matchContext)
        val subInputRowList = getSubInputRowList(partitionPosition)
        currentMarkKey.baseKeys = key
        return subInputRowList
    }

    private fun getSubInputRowList(partitionPosition: Int): InputRowList {
        val inputRowList = this.currentInputRowList
        val cp = this.currentCubeWorkspace
        // Switches when nothing is selected yet, the partition differs, or no list is held.
        return if (cp == null || partitionPosition != this.partitionId || inputRowList == null) {
            switchInputRowList(partitionPosition)
        } else if (this.partitionWriteCount >= 524287L) {
            if (cp.dataLock.hasQueuedThreads){
                switchInputRowList(partitionPosition)
            }else {
                flushCurrentInputRowList()
                refreshInputRowList(cp)
            }
        }else
            inputRowList
    }

    private fun getLastSegmentIndex(inputRowList: InputRowList): Long {
        // Each segment holds 65536 rows; for example, a count of 200000 gives index 3.
        return inputRowList.count shr 16
    }

    private fun switchInputRowList(partitionPosition: Int): InputRowList {
        val newSubCubeWorkspace = switchLock(partitionPosition)

        currentCubeWorkspace = newSubCubeWorkspace
        partitionId = partitionPosition
        // The mark key uses the sub-workspace metadata, while the unmark key is built on the cube
        // metadata and the partition item and wraps the new mark key.
        currentMarkKey = MarkDimensionKeys(newSubCubeWorkspace.metadata, EmptyDimensionKeys)
        currentPartitionItem = newSubCubeWorkspace.partitionItem
        currentUnMarkKey = UnMarkDimensionKeys(metadata,currentPartitionItem,currentMarkKey)
        return refreshInputRowList(newSubCubeWorkspace)
    }

    private fun refreshInputRowList(newSubCubeWorkspace: PartitionCubeWorkspace) : InputRowList {
        val inputRowList = newSubCubeWorkspace.inputRowList
        currentInputRowList = inputRowList
        currentPartitionInitSegmentIndex = getLastSegmentIndex(inputRowList)
        return inputRowList
    }

    /**
     * Also submits one zip task per segment filled since the baseline. For example, a baseline of
     * 3 and a current index of 5 submits 2 tasks. The baseline is not reset here, so every caller
     * refreshes the list afterwards to avoid submitting the same segments again.
     */
    private fun flushCurrentInputRowList(){
        val currentInputRowList = currentInputRowList
        if (currentInputRowList != null) {
            currentInputRowList.flush()
            if (partitionWriteCount > 0) {
                writeCount += partitionWriteCount
                if (partitionValidWriteCount > 0){
                    hasValidWrite = true
                    this.dataObserver?.onForcePartition()
                    StandardCommandStatistics.inc(CommandStatisticsItem.validWriteCount, partitionValidWriteCount)
                    partitionValidWriteCount=0
                }
                StandardCommandStatistics.inc(CommandStatisticsItem.writeCount, partitionWriteCount)
                StandardCommandStatistics.inc(CommandStatisticsItem.addCount, addCount)
                partitionWriteCount = 0
                addCount = 0
            }
            val lastSegmentIndex = getLastSegmentIndex(currentInputRowList)
            if (lastSegmentIndex > currentPartitionInitSegmentIndex) {
                submitDataZip(lastSegmentIndex - currentPartitionInitSegmentIndex)
            }
        }
    }

    /**
     * Flushes while the old lock is still held, then releases it before acquiring the new
     * partition's lock, waiting up to 30 minutes.
     */
    private fun switchLock(partitionPosition: Int): PartitionCubeWorkspace {
        flushCurrentInputRowList()
        this.currentLock?.close()
        val newSubCubeWorkspace = subCubeWorkspaces.getOrCreate(partitionPosition)
        if (option.enableLock) {
            _lockTime += measureNanoTime{
                currentLock = newSubCubeWorkspace.dataLock.getWriteLock(30 * 60, TimeUnit.SECONDS)
            }
        }
        return newSubCubeWorkspace
    }
    init {
        lastPartitionPosition = -1
        // Selects the base or cache matching context, which decides which partition items a key
        // can match.
        val matchContext = if (option.writeToBase){
            BaseAndCachePartitionMetadata.baseContext
        }else{
            BaseAndCachePartitionMetadata.cacheContext
        }
        this.matchContext = matchContext
        // Original values are loaded whenever a transaction exists, because the transaction
        // strategy wraps the loading strategy and rollback depends on the old values.
        val enableLoadOriginalValues = option.enableLoadOriginalValues || transaction !=null
        this.strategy = when{
            enableLoadOriginalValues->{
                val t = LoadOriginalValuesStrategy(strategy, cubeWorkspace.metadata.measures)
                if (transaction !=null)
                    TransactionStrategy(t,this)
                else
                    t
            }
            else -> strategy
        }
        // The creating event fires before the observer is created, so plugins handling the event
        // can affect what createCubeDataObserver returns.
        if (option.enableCreatingEvent) {
            cubeWorkspace.inputRowWriterCreating(cubeWorkspace.plugins.context, creatingEventArgs)
        }
        dataObserver = creatingEventArgs.createCubeDataObserver()
    }

    /**
     * A negative result from the list means a new row was added, so the method returns true; the
     * writer is passed as the observer only when an observer exists.
     */
    override fun addOrUpdate(key: IDimensionKeys, value: IMeasureValues): Boolean {
        val res = getSubInputRowList(key).addOrUpdate(currentMarkKey, value, strategy,
                if (dataObserver == null) null else this)
        partitionWriteCount++
        return if (res < 0) {
            addCount++
            true
        } else
            false
    }

    override fun addOrUpdate4Calc(key: IDimensionKeys, value: IMeasureValues) {
        addOrUpdate(key,value)
    }

    /**
     * When the strategy forbids adds, the row is dropped silently and no counters change.
     */
    override fun add4Calc(key: IDimensionKeys, values: IMeasureValues) {
        if (strategy==null || strategy.allowAdd()){
            val addIndex = getSubInputRowList(key).add(this.currentMarkKey,values)
            onAdded(addIndex,key,values)
            addCount++
            partitionWriteCount++
        }
    }

    /**
     * rowIndex is a global index that RowIndexUtil splits into a partition position and an index
     * within that partition. beforeUpdate runs before the write so the observer sees the old row,
     * and the key returned by update is wrapped twice, unmark inside mark, before being passed to
     * onUpdated.
     */
    override fun update4Calc(rowIndex: Long, values: IMeasureValues) {
        val index = RowIndexUtil.getPartitionRowIndex(rowIndex)
        val inputRowList = getSubInputRowList(RowIndexUtil.getPartitionPosition(rowIndex))
        require(index in 0L until inputRowList.count) {
            "index($index, originRowIndex=$rowIndex) out of range(0 ~ ${inputRowList.count})"
        }
        val newValues = if (strategy != null) {
            strategy.modifiedValue(index, inputRowList.getMeasureValues(index), values)
        } else {
            values
        }

        beforeUpdate(index)
        val key = inputRowList.update(index, newValues)
        currentUnMarkKey.baseKeys = key
        currentMarkKey.baseKeys = currentUnMarkKey
        onUpdated(index,currentMarkKey.baseKeys,newValues)
        partitionWriteCount++
    }

    /**
     * An expected index of -1 skips the check; any other mismatch with the index actually assigned
     * throws.
     */
    override fun add4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues,expectRowIndex:Long) {
        val inputRowList = getSubInputRowList(partitionId)
        currentMarkKey.baseKeys = key

        resetDSVersion()
        val realIndex = inputRowList.add(currentMarkKey, values)
        if (expectRowIndex != -1L && realIndex != expectRowIndex) {
            throw Res.getRuntimeException(Res.inputRowWriterException_1, metadata.name,currentMarkKey.toString(),expectRowIndex,realIndex)
        }
    }

    /**
     * Clears the partition resource pool's dsVersion once each time redo moves to a different
     * partition, not once per row.
     */
    private fun resetDSVersion() {
        if (this.partitionId != this.lastPartitionPosition) {
            // 如果分区变了，需要重新设置数据源版本号。
            val cc = currentCubeWorkspace
                ?: throw IllegalArgumentException("Required value was null.".toString())
            if (cc.resourcePool.dsVersion != 0L) {
                cc.resourcePool.dsVersion = 0
            }
            this.lastPartitionPosition = this.partitionId
        }
    }

    override fun update4Redo(partitionId: Int, rowIndex: Long, values: IMeasureValues, expectOldValue: IMeasureValues?) {
        val inputRowList = getSubInputRowList(partitionId)
        resetDSVersion()
        val values1 = strategy?.modifiedValue(rowIndex, inputRowList.getMeasureValues(rowIndex), values) ?: values
        inputRowList.update(rowIndex, values1)
        // Only a plain LoadOriginalValuesStrategy is checked: the values it loaded during
        // modifiedValue must equal the expected old value, otherwise the row key is fetched for
        // the error message.
        if (strategy is LoadOriginalValuesStrategy && expectOldValue!=null && !expectOldValue.isEqual(originalValues)){
            currentMarkKey.baseKeys = inputRowList.get(rowIndex).key
            throw Res.getRuntimeException(Res.inputRowWriterException_2, metadata.name,currentMarkKey.toString(),expectOldValue.asString(),originalValues.asString())
        }
    }

    override fun addOrUpdate4Redo(partitionId: Int, key: IDimensionKeys, values: IMeasureValues){
        val inputRowList = getSubInputRowList(partitionId)
        currentMarkKey.baseKeys = key
        resetDSVersion()
        inputRowList.addOrUpdate(currentMarkKey,values)
    }

    /**
     * Counts as a write before routing, and returns the partition position and local row index
     * combined into one global index.
     */
    override fun getKeyIndex(key: IDimensionKeys): Long {
        partitionWriteCount++
        val partitionPosition = metadata.partitionItems.match(key, matchContext)
        val rowIndex = getSubInputRowList(key, partitionPosition).getKeyIndex(currentMarkKey)
        return RowIndexUtil.getRowIndex(partitionPosition, rowIndex)
    }

    override fun beforeUpdate(updateIndex: Long) {
        if (this.dataObserver!=null) {
            _index = updateIndex
            this.dataObserver.beforeUpdate()
        }
    }

    /**
     * The tid is stamped before the observer runs, so undoTid holds the row's previous tid during
     * the callback.
     */
    override fun onAdded(addIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (this.dataObserver!=null) {
            setRowTid(addIndex)
            _index = addIndex
            this.dataObserver.onAdded(currentMarkKey.baseKeys, value)
            partitionValidWriteCount++
        }
    }
    /**
     * Updates where every value is the ignore value are neither reported nor stamped. _index is
     * not set here and relies on beforeUpdate having set it.
     */
    override fun onUpdated(updateIndex: Long, key: IDimensionKeys, value: IMeasureValues) {
        if (this.dataObserver!=null) {
            if (!value.allValuesIsIgnoreValue()) {
                setRowTid(updateIndex)
                this.dataObserver.onUpdated(currentMarkKey.baseKeys, value)
                partitionValidWriteCount++
            }
        }
    }

    override val cubeId : Int get() = cubeWorkspace.cubeId
    private var _index: Long = -1L
    override val index: Long get() = _index
    override val globalIndex: Long get() = RowIndexUtil.getRowIndex(partitionId,_index)
    override val keyInPartition: IDimensionKeys get() = currentMarkKey
    /**
     * Available only when the strategy was wrapped in init; otherwise reading it throws.
     */
    override val originalValues: IMeasureValues
        get() {
            return when (this.strategy) {
                is LoadOriginalValuesStrategy -> this.strategy.originalValues
                is TransactionStrategy -> this.strategy.originalValues
                else -> throw NotSupportedException("please set loadOriginalValuesEnabled = true")
            }
        }

    /**
     * Does nothing when no partition is selected; the task context carries the cube's metadata
     * lock and the partition's data lock.
     */
    private fun submitDataZip(taskCount: Long) {
        val metadataLock = cubeWorkspace.metadataLock
        val current = this.currentCubeWorkspace
        if (current !=null) {
            current.resourcePool.zipTaskExecutor.submit(RuntimeZipTaskExecutor.ZipTaskContext(
                    cubeWorkspace.healthReports,
                    current.resourcePool,
                    metadataLock,
                    current.dataLock),taskCount)
        }
    }

    /**
     * Refreshing resets the segment baseline after the flush. onFlush fires if any observed write
     * happened since construction, not only since the last force.
     */
    override fun force() {
        flushCurrentInputRowList()
        val current = this.currentCubeWorkspace
        if (current !=null)
            refreshInputRowList(current)
        if (hasValidWrite){
            this.dataObserver?.onFlush()
        }
    }

    /**
     * Only releases the lock; counts and zip tasks for the current partition are submitted only by
     * force or by a partition switch.
     */
    override fun close() {
        this.currentLock?.close()
    }

    private var _undoTid:Long = -1
    override val undoTid: Long get() = _undoTid

    /**
     * Negative indexes use the -i-1 encoding, so -6 maps to row 5, and Long.MIN_VALUE is skipped.
     * The previous tid is kept as undoTid before the row is stamped with the transaction version.
     */
    private fun setRowTid(index: Long){
        if (transaction == null) {
            return
        }
        if (index== Long.MIN_VALUE)
            return
        val realIndex = if (index<0L) -index-1L else index
        _undoTid = currentTidMap.get(realIndex)
        currentTidMap.set(realIndex,transaction.version)
    }

    /**
     * Routing first makes currentTidMap refer to the requested partition; the row needs rollback
     * when its stamped tid equals rollbackTid.
     */
    override fun isRowNeedRollback(partitionId: Int, rowIndex: Long, rollbackTid: Long): Boolean {
        getSubInputRowList(partitionId)
        return currentTidMap.get(rowIndex) == rollbackTid
    }

    /**
     * Writes the undo values back and restores the row's previous tid. The observer is notified
     * directly, so the ignore-value check in onUpdated does not apply.
     */
    override fun rollback(partitionId: Int, rowIndex: Long,undoTid: Long,  undoValues: IMeasureValues) {
        val inputRowList = getSubInputRowList(partitionId)
        val newValues = if (strategy != null) {
            strategy.modifiedValue(rowIndex, inputRowList.getMeasureValues(rowIndex), undoValues)
        } else {
            undoValues
        }

        beforeUpdate(rowIndex)
        val key = inputRowList.update(rowIndex, newValues)
        currentUnMarkKey.baseKeys = key
        currentMarkKey.baseKeys = currentUnMarkKey

        currentTidMap.set(rowIndex,undoTid)
        _undoTid = undoTid
        if (this.dataObserver!=null) {
            _index = rowIndex
            this.dataObserver.onUpdated(currentMarkKey.baseKeys, newValues)
            partitionValidWriteCount++
        }
        partitionWriteCount++
    }

}
