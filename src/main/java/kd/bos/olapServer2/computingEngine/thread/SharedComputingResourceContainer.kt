/*
 * Collects intermediate results that several computing threads write at once, in three
 * hash-partitioned ConcurrentMutableList builders for target factor rows, factor results and
 * aggregation results, plus an eagerly built collection of linked-cube factor lists. Each builder
 * is created lazily on first use with mapCount partitions, and items are routed to a partition by
 * a mixed hash of their dimension key. Writers add and flush; consumers then poll created
 * sub-lists, or read all factor-result partitions as one immutable dictionary.
 * createThreadResource builds a ComputingResourceContainer over the same temp cube storage.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.computingEngine.AbstractComputingWorkspace
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.storages.tempStorages.CalcUnitFactor
import kd.bos.olapServer2.storages.tempStorages.ConcurrentMutableList
import kd.bos.olapServer2.storages.tempStorages.IGetIndexFunction
import kd.bos.olapServer2.storages.tempStorages.ImmutableBigListFactorResult
import kd.bos.olapServer2.storages.tempStorages.MMapLinkedCubeFactorListCollection
import kd.bos.olapServer2.storages.tempStorages.MutableLinkedListFactorRow
import kd.bos.olapServer2.storages.tempStorages.MutableListAggResult
import kd.bos.olapServer2.storages.tempStorages.MutableListFactorResult

/**
 * 保存并发计算时多个线程共享的临时结果；每个线程独占的资源见[ComputingResourceContainer]。
 */
internal class SharedComputingResourceContainer(
        private val ctx: ComputingContext,
        resourcePool: ByteBufferResourcePool) : AbstractComputingWorkspace<ComputingResourceContainer>(ctx.cube, resourcePool) {
    /**
     * Built on the first createTargetListWriter call. mapCount is read once here, and every
     * partition index for this list is taken modulo that captured size.
     */
    private val _concurrentMutableListBuilder = lazy {
        val containerSize = mapCount
        ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>(containerSize, {
            tempCubeStorage.createMutableLinkedListFactorRow(ctx.mainMeasure, ctx.expressionTargetKeyComparer)
        }, ConcurrentMutableListGetIndex(containerSize))
    }

    /**
     * Counter handed to getCreatedList by pollSubTargetList; resetPollIndex sets it back to 0.
     */
    private val _pollIndex = AtomicInteger()

    override fun createThreadResource(): ComputingResourceContainer {
        return ComputingResourceContainer(ctx, this.tempCubeStorage)
    }

    internal companion object {
        internal val ConcurrentMutableListPartitionRateConfigItem = OlapConfigItem.OlapConfigDoubleTypeItem("concurrentMutableList_PartitionRate", 1.0, 0.0, 16.0, null, false)
        private val partitionRate: Double
            get() = ConcurrentMutableListPartitionRateConfigItem.value

        /**
         * Truncates resourceCount times the configured rate but never goes below 2: with 8
         * resources and rate 1.0 the count is 8, while rate 0.1 gives 0, which becomes 2.
         */
        internal fun getDefaultMapCount(resourceCount: Int): Int {
            return max((resourceCount * partitionRate).toInt(), 2)
        }
    }

    /**
     * Recomputed on every read, so it follows the current config value rather than one fixed at
     * construction.
     */
    private val mapCount: Int
        get() = getDefaultMapCount(resourceCount)

    fun createTargetListWriter(): TargetListWriter {
        return TargetListWriter(_concurrentMutableListBuilder.value.createWriter())
    }

    class TargetListWriter(private val realWriter: ConcurrentMutableList<MutableLinkedListFactorRow, CalcUnitFactor>.Writer) {
        /**
         * 将一个目标级别的数据写入线程共享的List中。
         */
        fun add(targetKey: IDimensionKeys, calcUnitId: Int, mainCubeRowIndex: Long, factorId: Int, value: Any?) {
            realWriter.add(CalcUnitFactor(targetKey, calcUnitId, mainCubeRowIndex, factorId, value))
        }

        fun flush() {
            realWriter.flush()
        }
    }

    /**
     * The isInitialized check keeps a flush from creating the list when no writer was ever made.
     * The other flush and poll methods use the same guard.
     */
    fun flushTargetList() {
        if (_concurrentMutableListBuilder.isInitialized()) {
            _concurrentMutableListBuilder.value.flush()
        }
    }

    fun pollSubTargetList(): MutableLinkedListFactorRow? {
        return if (_concurrentMutableListBuilder.isInitialized()) _concurrentMutableListBuilder.value.getCreatedList(_pollIndex) else null
    }

    fun resetPollIndex() {
        _pollIndex.set(0)
    }

    private class ConcurrentMutableListGetIndex(private val mapCount: Int) : IGetIndexFunction<CalcUnitFactor> {
        override fun invoke(item: CalcUnitFactor): Int {
            val hashcode = item.targetKey.hashCode()
            // Folds the high 16 bits into the low ones and clears the sign bit, so the index lies
            // in 0 until mapCount. For example, hash 0x00010000 gives 65537 % 4 = 1 instead of 0,
            // and hash -1 gives 0x7FFF0000 % 4 = 0.
            return (hashcode xor (hashcode ushr 16)).and(0x7FFFFFFF) % mapCount
        }
    }

    /**
     * Built on the first createFactorResultListWriter call and partitioned by entry key with
     * mapFunctionCore. Reads in getIImmutableDictionaryFactorResult use that same routing.
     */
    private val _concurrentMutableListFactorResultBuilder = lazy {
        val containerSize = mapCount
        ConcurrentMutableList<MutableListFactorResult, KeyValueEntry<IDimensionKeys, Any?>>(containerSize, {
            tempCubeStorage.createMutableListFactorResult(ctx.mainMeasure, ctx.expressionDisableBroadcastFactorComparer)
        }, ConcurrentMutableListFactorResultGetIndex(containerSize))
    }

    fun createFactorResultListWriter() = _concurrentMutableListFactorResultBuilder.value.createWriter()

    fun flushFactorResultList() {
        if (_concurrentMutableListFactorResultBuilder.isInitialized()) {
            _concurrentMutableListFactorResultBuilder.value.flush()
        }
    }

    /**
     * Created eagerly at construction, unlike the lazy lists, with the base class buffer provider
     * and the partition count at that moment.
     */
    val linkedCubeFactorLists = MMapLinkedCubeFactorListCollection(ctx.linkedCubes, bufferProvider, mapCount)

    private inner class ConcurrentMutableListFactorResultGetIndex(private val mapCount: Int) : IGetIndexFunction<KeyValueEntry<IDimensionKeys, Any?>> {
        override fun invoke(item: KeyValueEntry<IDimensionKeys, Any?>): Int {
            return mapFunctionCore(item.key, mapCount)
        }
    }

    fun getIImmutableDictionaryFactorResult(): IImmutableDictionary<IDimensionKeys, Any?>? {
        return if (_concurrentMutableListFactorResultBuilder.isInitialized()) {
            // Places each created sub-list at its partition number, and slots the iterator does
            // not yield stay null. Lookups then depend on mapCount and the hash matching those
            // used when writing.
            val containers = arrayOfNulls<MutableListFactorResult>(mapCount)
            _concurrentMutableListFactorResultBuilder.value.createdListIterator.forEach {
                containers[it.first] = it.second
            }
            ImmutableBigListFactorResult(ConcurrentImmutableListFactorResultGetIndex(mapCount), containers.toList())
        } else {
            null
        }
    }

    private inner class ConcurrentImmutableListFactorResultGetIndex(private val mapCount: Int) : IGetIndexFunction<IDimensionKeys> {
        override fun invoke(item: IDimensionKeys): Int {
            return mapFunctionCore(item, mapCount)
        }
    }

    private fun mapFunctionCore(key: IDimensionKeys, mapCount: Int): Int {
        val hashcode = key.hashCode()
        return (hashcode xor (hashcode ushr 16)).and(0x7FFFFFFF) % mapCount
    }

    /**
     * Partitions aggregation results by AggResult key, with the multi-dimension aggregation
     * comparer. The list is built on the first read of aggResultList.
     */
    private val _aggConcurrentMutableListBuilder: Lazy<ConcurrentMutableList<MutableListAggResult, AggResult>> = lazy {
        val containerSize = mapCount

        ConcurrentMutableList<MutableListAggResult, AggResult>(containerSize, {
            tempCubeStorage.createMutableListAggResult(ctx.mainMeasure, ctx.multiDimensionAggTargetKeyComparer)
        }, ConcurrentMutableListAggResultGetIndex(containerSize))
    }

    /**
     * Poll counter for aggregation sub-lists. It is separate from _pollIndex, and resetPollIndex
     * does not reset it.
     */
    private val _pollAggResultListIndex = AtomicInteger()

    /**
     * Reading this forces the aggregation list to be created, whereas pollSubAggTargetList and
     * flushAggResultList return null or skip when it is absent.
     */
    val aggResultList get() = _aggConcurrentMutableListBuilder.value

    fun pollSubAggTargetList(): MutableListAggResult? {
        if (_aggConcurrentMutableListBuilder.isInitialized()) {
            return _aggConcurrentMutableListBuilder.value.getCreatedList(_pollAggResultListIndex)
        }
        return null
    }

    fun flushAggResultList() {
        if (_aggConcurrentMutableListBuilder.isInitialized()) {
            _aggConcurrentMutableListBuilder.value.flush()
        }
    }

    private class ConcurrentMutableListAggResultGetIndex(private val mapCount: Int) : IGetIndexFunction<AggResult> {
        override fun invoke(item: AggResult): Int {
            val hashcode = item.key.hashCode()
            return (hashcode xor (hashcode ushr 16)).and(0x7FFFFFFF) % mapCount
        }
    }
}
