/*
 * Collects the results of a dynamic calculation, keyed by dimension keys, through one writer per
 * thread, and then exposes the combined result as a single iterator. The create factory picks one
 * of three implementations. The first gives each writer its own summing dictionary and merges
 * these with a MergeTask on flush. The other two give the constructing thread one list of its own
 * and send other threads' entries into a ConcurrentMutableList that is split across lists by key.
 * getTempCubeIterator joins the shared lists and the constructing thread's list, copying the
 * smaller side into the larger. Every temporary map is allocated through tempCubeStorage, whose
 * buffers close() releases.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable
import java.io.Flushable
import java.util.concurrent.atomic.AtomicInteger

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.common.LongPair
import kd.bos.olapServer2.common.defaultWorkerCount
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.TargetKeyEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MergeTask
import kd.bos.olapServer2.computingEngine.thread.SharedComputingResourceContainer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.ConcurrentMutableList
import kd.bos.olapServer2.storages.tempStorages.IGetIndexFunction
import kd.bos.olapServer2.storages.tempStorages.MutableListDynamicCalcResult
import kd.bos.olapServer2.storages.tempStorages.TempCubeStorage

/**
 * Subclasses allocate every temporary dictionary or list through tempCubeStorage, so they all draw
 * buffers from the one cached provider that close() releases.
 */
abstract class DynamicCalcWorkspace(cube: Cube, resourcePool: ByteBufferResourcePool, protected val mainMeasure: Measure) : Closeable {
    protected val bufferProvider = CachedByteBufferProvider(resourcePool)
    internal val tempCubeStorage = TempCubeStorage(cube, bufferProvider)
    private var _isClosed = false

    abstract fun createTempCubeWriter(): ITempCubeWriter
    abstract fun getTempCubeIterator(): Iterator<Map.Entry<IDimensionKeys, Any?>>?

    override fun close() {
        // The flag makes close idempotent, so a second call does not close bufferProvider again.
        if (_isClosed == false) {
            bufferProvider.close()
            _isClosed = true
        }
    }

    companion object {
        /**
         * For example, a TargetKeyEqualityComparer whose long converter has max 1000 gets
         * PrivateDynamicCalcWorkspace. A max of 2,000,000, or exactly 1310700, gets
         * SharedDynamicCalcWorkspaceLong. Any other comparer gets SharedDynamicCalcWorkspace.
         */
        fun create(cube: Cube, resourcePool: ByteBufferResourcePool, mainMeasure: Measure, equalityComparer: IEqualityComparer<IDimensionKeys>, smallTargetLimit: Long = 1310700L): DynamicCalcWorkspace {
            return if (equalityComparer is TargetKeyEqualityComparer && equalityComparer.converter is ILongConverter<IntArray>) {
                val converter = equalityComparer.converter as ILongConverter<IntArray>
                if (converter.max < smallTargetLimit)
                    PrivateDynamicCalcWorkspace(cube, resourcePool, mainMeasure, equalityComparer)
                else
                    SharedDynamicCalcWorkspaceLong(cube, resourcePool, mainMeasure, converter)
            } else
                SharedDynamicCalcWorkspace(cube, resourcePool, mainMeasure, equalityComparer)
        }

        /**
         * Flushes the shared lists first so that their buffered entries are counted, then moves
         * the smaller side into the larger one, with ties going to privateMap. Returns true when
         * the data ends up in privateMap. With 10 shared entries and 50 private ones, the 10 are
         * added to privateMap and the result is true. With 50 and 10, sharedMaps.merge(privateMap)
         * runs and the result is false.
         */
        private fun <TList : IMutableList<E>, E> merge(sharedMaps: ConcurrentMutableList<TList, E>, privateMap: TList): Boolean {
            sharedMaps.flush()
            var sharedMapsCount = sharedMaps.count
            var privateMapCount = privateMap.count
            if (sharedMapsCount <= privateMapCount) {
                for (item in sharedMaps) {
                    privateMap.add(item)
                }
                return true
            } else {
                sharedMaps.merge(privateMap)
                return false
            }
        }
    }

    /**
     * setKey records a key with a null value, and flush hands what the writer holds over to the
     * workspace.
     */
    interface ITempCubeWriter : Flushable {
        fun addOrUpdate(key: SimpleRowKey, measureValue: Any?)
        fun setKey(key: SimpleRowKey)
    }

    /**
     * Each writer fills its own dictionary, which sums values for equal keys, and flush submits
     * that dictionary to the shared MergeTask.
     */
    private class PrivateDynamicCalcWorkspace constructor(cube: Cube, resourcePool: ByteBufferResourcePool, mainMeasure: Measure, equalityComparer: IEqualityComparer<IDimensionKeys>) : DynamicCalcWorkspace(cube, resourcePool, mainMeasure) {
        private val equalityComparer: IEqualityComparer<IDimensionKeys>
        private val _mergeTask: MergeTask<IDimensionKeys, Any?>

        init {
            this.equalityComparer = equalityComparer
            // The merge task gets its own summing strategy, so values for the same key from
            // different writers are also combined with DragonEngine.add.
            this._mergeTask = MergeTask(AggAddOrUpdateStrategy2())
        }

        override fun createTempCubeWriter(): ITempCubeWriter {
            return PrivateTempCubeWriter()
        }

        override fun getTempCubeIterator(): Iterator<Map.Entry<IDimensionKeys, Any?>>? {
            // Returns null whenever the merge task has no result.
            return _mergeTask.result?.iterator()
        }

        private inner class PrivateTempCubeWriter : ITempCubeWriter {
            private val tempCube: IMutableDictionary<IDimensionKeys, Any?>
            /**
             * Each writer creates its own strategy instance.
             */
            private val strategy = AggAddOrUpdateStrategy2()

            init {
                this.tempCube = tempCubeStorage.createDynamicCalcCube(mainMeasure, equalityComparer)
            }


            override fun addOrUpdate(key: SimpleRowKey, measureValue: Any?) {
                // When the key already exists, the strategy combines the stored value with
                // measureValue.
                tempCube.addOrUpdate(key, measureValue, strategy, null)
            }

            override fun setKey(key: SimpleRowKey) {
                // Uses the two-argument overload with a null value instead of the summing
                // strategy.
                tempCube.addOrUpdate(key, null)
            }

            override fun flush() {
                // Passes the whole dictionary to the merge task.
                _mergeTask.submit(tempCube)
            }
        }
    }

    /**
     * Ignores index and sums the old and new values with DragonEngine.add.
     */
    private class AggAddOrUpdateStrategy2 : IAddOrUpdateStrategy<Any?> {
        override fun modifiedValue(index: Long, originalValue: Any?, newValue: Any?): Any? {
            return DragonEngine.add(originalValue, newValue)
        }
    }

    /**
     * The thread that constructs the workspace becomes the main thread and always uses the single
     * _privateWriter. Any other thread gets a new SharedTempCubeWriter on each call.
     */
    private class SharedDynamicCalcWorkspace constructor(cube: Cube, resourcePool: ByteBufferResourcePool, mainMeasure: Measure, equalityComparer: IEqualityComparer<IDimensionKeys>) : DynamicCalcWorkspace(cube, resourcePool, mainMeasure) {
        private val equalityComparer: IEqualityComparer<IDimensionKeys>
        private val _mainThread: Thread
        private val _privateWriter: SharedDynamicCalcWorkspace.PrivateTempCubeWriter
        private val _sharedMaps: Lazy<ConcurrentMutableList<MutableListDynamicCalcResult<KeyValueEntry<IDimensionKeys, Any?>>, KeyValueEntry<IDimensionKeys, Any?>>>

        init {
            this.equalityComparer = equalityComparer
            this._mainThread = Thread.currentThread()
            this._privateWriter = PrivateTempCubeWriter()
            // The lazy holder means the shared lists are only built when a writer is created off
            // the main thread. getTempCubeIterator checks isInitialized to skip merging in that
            // case.
            this._sharedMaps = lazy {
                // The number of shared lists comes from the default worker count.
                val mapCount = SharedComputingResourceContainer.getDefaultMapCount(defaultWorkerCount)
                ConcurrentMutableList<MutableListDynamicCalcResult<KeyValueEntry<IDimensionKeys, Any?>>, KeyValueEntry<IDimensionKeys, Any?>>(
                        mapCount, ::createPrivateMap,
                        ConcurrentMutableListGetIndex(mapCount))
            }
        }

        fun createPrivateMap(): MutableListDynamicCalcResult<KeyValueEntry<IDimensionKeys, Any?>> {
            return tempCubeStorage.createMutableListDynamicCalcResult(mainMeasure, equalityComparer)
        }

        override fun createTempCubeWriter(): ITempCubeWriter {
            // The identity check means repeated calls from the constructing thread return the same
            // writer instance.
            return if (Thread.currentThread() === _mainThread)
                _privateWriter
            else
                SharedTempCubeWriter()
        }

        override fun getTempCubeIterator(): Iterator<Map.Entry<IDimensionKeys, Any?>> {
            // When no other thread has created a writer, the main thread's list is the whole
            // result.
            return if (_sharedMaps.isInitialized() == false) {
                _privateWriter.tempCube.iterator()
            } else {
                val sharedMaps = _sharedMaps.value
                val privateMap = _privateWriter.tempCube
                if (merge(sharedMaps, privateMap)) {
                    _privateWriter.tempCube.iterator()
                } else {
                    sharedMaps.iterator()
                }
            }
        }

        inner private class SharedTempCubeWriter : ITempCubeWriter {
            /**
             * Creating the first SharedTempCubeWriter forces the lazy shared lists into existence.
             */
            private val baseWriter = _sharedMaps.value.createWriter()

            override fun addOrUpdate(key: SimpleRowKey, measureValue: Any?) {
                // Stores key.clone(), whereas PrivateTempCubeWriter stores key itself.
                baseWriter.add(KeyValueEntry(key.clone(), measureValue))
            }

            override fun setKey(key: SimpleRowKey) {
                addOrUpdate(key, null)
            }

            override fun flush() {
                baseWriter.flush()
            }
        }

        private class ConcurrentMutableListGetIndex(private val mapCount: Int) : IGetIndexFunction<KeyValueEntry<IDimensionKeys, Any?>> {
            override fun invoke(item: KeyValueEntry<IDimensionKeys, Any?>): Int {
                // Mixes the high 16 bits into the low ones and clears the sign bit, which keeps
                // the index non-negative. For example, hashcode 0x00010001 xor 1 gives 65536, and
                // 65536 % 8 gives list 0 when mapCount is 8.
                val hashcode = item.key.hashCode()
                return ((hashcode xor (hashcode ushr 16)) and 0x7fffffff) % mapCount;
            }
        }

        private inner class PrivateTempCubeWriter : ITempCubeWriter {
            /**
             * Built by the same factory as the shared lists, so merge can move entries between
             * this list and those lists.
             */
            val tempCube = createPrivateMap()

            override fun addOrUpdate(key: SimpleRowKey, measureValue: Any?) {
                tempCube.add(KeyValueEntry(key, measureValue))
            }

            override fun setKey(key: SimpleRowKey) {
                addOrUpdate(key, null)
            }

            /**
             * Entries go straight into tempCube, so there is nothing to hand over on flush.
             */
            override fun flush() {
            }
        }
    }

    /**
     * Works like SharedDynamicCalcWorkspace, but stores each key as a long produced by
     * converter.toX together with its value as a LongPair.
     */
    private class SharedDynamicCalcWorkspaceLong constructor(cube: Cube, resourcePool: ByteBufferResourcePool, mainMeasure: Measure, private val converter: ILongConverter<IntArray>) : DynamicCalcWorkspace(cube, resourcePool, mainMeasure) {
        private val _mainThread: Thread
        private val _privateWriter: SharedDynamicCalcWorkspaceLong.PrivateTempCubeWriter
        private val _sharedMaps: Lazy<ConcurrentMutableList<MutableListDynamicCalcResult<LongPair<Any?>>, LongPair<Any?>>>

        init {
            this._mainThread = Thread.currentThread()
            this._privateWriter = PrivateTempCubeWriter()
            this._sharedMaps = lazy {
                val mapCount = SharedComputingResourceContainer.getDefaultMapCount(defaultWorkerCount)
                ConcurrentMutableList<MutableListDynamicCalcResult<LongPair<Any?>>, LongPair<Any?>>(
                        mapCount, ::createPrivateMap,
                        ConcurrentMutableListGetIndex(mapCount))
            }
        }

        fun createPrivateMap(): MutableListDynamicCalcResult<LongPair<Any?>> {
            return tempCubeStorage.createMutableListDynamicCalcResultLong(mainMeasure, converter)
        }

        override fun createTempCubeWriter(): ITempCubeWriter {
            return if (Thread.currentThread() === _mainThread)
                _privateWriter
            else
                SharedTempCubeWriter()
        }

        override fun getTempCubeIterator(): Iterator<KeyValueEntry<IDimensionKeys, Any?>> {
            return if (_sharedMaps.isInitialized() == false) {
                _privateWriter.tempCube.iterator()
            } else {
                val sharedMaps = _sharedMaps.value
                val privateMap = _privateWriter.tempCube
                if (merge(sharedMaps, privateMap)) {
                    _privateWriter.tempCube.iterator()
                } else {
                    // Walks the created shared lists one after another, using a shared counter,
                    // until getCreatedList returns null. Because it is a sequence, each list is
                    // read only as the iterator advances.
                    sequence {
                        val ci = AtomicInteger()
                        var list = sharedMaps.getCreatedList(ci)
                        while (list != null) {
                            yieldAll(list)
                            list = sharedMaps.getCreatedList(ci)
                        }
                    }.iterator()
                }
            }
        }

        inner private class SharedTempCubeWriter : ITempCubeWriter {
            private val baseWriter = _sharedMaps.value.createWriter()

            override fun addOrUpdate(key: SimpleRowKey, measureValue: Any?) {
                // The long key replaces the key array both for storage and for choosing the list.
                val longKey = converter.toX(key.array)
                baseWriter.add(LongPair(longKey, measureValue))
            }

            override fun setKey(key: SimpleRowKey) {
                addOrUpdate(key, null)
            }

            override fun flush() {
                baseWriter.flush()
            }
        }

        private class ConcurrentMutableListGetIndex(private val mapCount: Int) : IGetIndexFunction<LongPair<Any?>> {
            override fun invoke(item: LongPair<Any?>): Int {
                // The list is chosen by the long key modulo the list count. For example, key 1003
                // with mapCount 8 goes to list 3.
                return (item.key % mapCount).toInt()
            }
        }

        private inner class PrivateTempCubeWriter : ITempCubeWriter {
            val tempCube = createPrivateMap()

            override fun addOrUpdate(key: SimpleRowKey, measureValue: Any?) {
                val longKey = converter.toX(key.array)
                tempCube.add(LongPair(longKey, measureValue))
            }

            override fun setKey(key: SimpleRowKey) {
                addOrUpdate(key, null)
            }

            /**
             * Entries are added to tempCube at once, so flush has no work to do.
             */
            override fun flush() {
            }
        }
    }
}
