/*
 * Keeps, for each registered cube-and-measure key, a lazily built concurrent list of factor
 * results split into mapCount buckets, and can later turn the buckets already built into read-only
 * dictionaries for lookups. register stores only a lazy factory. createLinkedCubeFactorListWriter
 * forces it and hands out writers. flushAllLinkedCubeFactorLists and the immutable snapshot touch
 * only lists that were actually built. Writers and readers choose a bucket with the same hash
 * function over mapCount, so a key written into bucket n is looked up in bucket n.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.collections.IImmutableDictionary
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.CubeMeasureKey
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.CubeRelation
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.SimpleRowKey

class MMapLinkedCubeFactorListCollection(
    private val linkedCubes: ILinkedCubeWorkspaceCollection,
    private val bufferProvider: IByteBufferProvider,
    private val mapCount: Int
) {
    /**
     * Lazy defers creating the temp storage until a writer is first requested, so keys registered
     * but never written stay uninitialized.
     */
    private val map = ConcurrentHashMap<CubeMeasureKey, Lazy<ConcurrentMutableList<MutableListFactorResult, KeyValueEntry<IDimensionKeys, Any?>>>>()

    private fun createLinkedCubeFactorList(
        tempCubeStorage: TempCubeStorage,
        measure: Measure,
        comparer: IEqualityComparer<in IDimensionKeys>
    ): ConcurrentMutableList<MutableListFactorResult, KeyValueEntry<IDimensionKeys, Any?>> {
        val containerSize = mapCount
        return ConcurrentMutableList(
            containerSize,
            { tempCubeStorage.createMutableListFactorResult(measure, comparer) },
            ConcurrentMutableListFactorResultGetIndex(containerSize)
        )
    }

    /**
     * Registering the same key again replaces the earlier lazy and drops any list it had built.
     * The cube is fetched now, but the temp storage and measure lookup run only when the lazy is
     * first read.
     */
    fun register(cubeMeasureKey: CubeMeasureKey, comparer: IEqualityComparer<in IDimensionKeys>) {
        val linkedCube = this.linkedCubes.getCube(cubeMeasureKey.cubeId)
        this.map[cubeMeasureKey] = lazy {
            this.createLinkedCubeFactorList(
                TempCubeStorage(linkedCube, bufferProvider),
                linkedCube.measures[cubeMeasureKey.measureIndex],
                comparer
            )
        }
    }

    /**
     * Reading value forces the lazy, so the first request builds the list. An unregistered key and
     * a null writer both end in IllegalStateException.
     */
    fun createLinkedCubeFactorListWriter(cubeMeasureKey: CubeMeasureKey): ConcurrentMutableList<MutableListFactorResult, KeyValueEntry<IDimensionKeys, Any?>>.Writer {
        val result = this.map[cubeMeasureKey]
        if (result != null) {
            val value = result.value.createWriter()
            if (value != null) {
                return value
            }
        }
        throw IllegalStateException("SubCubeList is not registered.")
    }

    fun flushAllLinkedCubeFactorLists() {
        this.map.values.forEach {
            if (it.isInitialized()) it.value.flush()
        }
    }

    /**
     * Returns null only when nothing was registered; otherwise the snapshot may still hold no
     * entries if no list was built yet.
     */
    fun getImmutableLinkedCubeFactorLists(): ImmutableLinkedCubeFactorListCollection? {
        return if (this.map.isEmpty()) null else ImmutableLinkedCubeFactorListCollection()
    }

    /**
     * Puts each created bucket at the index given by its first component; buckets never created
     * stay null. For example, mapCount 4 with only buckets 0 and 2 created gives [b0, null, b2,
     * null].
     */
    private fun getIImmutableLinkedCubeFactorList(cubeMeasureKey: CubeMeasureKey): IImmutableDictionary<IDimensionKeys, Any?>? {
        val subCubeList = this.map[cubeMeasureKey]
        return if (subCubeList == null || !subCubeList.isInitialized()) null else {
            val containers = arrayOfNulls<MutableListFactorResult>(this.mapCount)
            for (indexedList in subCubeList.value.createdListIterator) {
                containers[indexedList.first.toInt()] = indexedList.second
            }
            ImmutableBigListFactorResult(
                ConcurrentImmutableListFactorResultGetIndex(mapCount),
                containers.toList()
            )
        }
    }

    // spreads the high bits of the hash into the low bits before picking a bucket
    private fun mapFunctionCore(key: IDimensionKeys, mapCount: Int): Int {
        val hashcode = key.hashCode()
        // Masking the sign bit keeps the result between 0 and mapCount-1. For example, hashcode -1
        // xor its upper half gives 0xFFFF0000, masking gives 2147418112, and % 4 gives bucket 0.
        return ((hashcode xor (hashcode ushr 16)) and 0x7fffffff) % mapCount
    }

    /**
     * Writer side: buckets an entry by its key, so it must agree with the reader-side function
     * below on mapCount.
     */
    private inner class ConcurrentMutableListFactorResultGetIndex(private val mapCount: Int) :
        IGetIndexFunction<KeyValueEntry<IDimensionKeys, Any?>> {
        override fun invoke(item: KeyValueEntry<IDimensionKeys, Any?>): Int {
            return mapFunctionCore(item.key, this.mapCount)
        }
    }

    /**
     * Reader side: buckets a bare key, matching where the writer placed the entry.
     */
    private inner class ConcurrentImmutableListFactorResultGetIndex(private val mapCount: Int) :
        IGetIndexFunction<IDimensionKeys> {
        override fun invoke(item: IDimensionKeys): Int {
            return mapFunctionCore(item, this.mapCount)
        }
    }

    inner class ImmutableLinkedCubeFactorListCollection {
        private val linkedCubeLists: HashMap<CubeMeasureKey, Triple<SimpleRowKey, CubeRelation, IImmutableDictionary<IDimensionKeys, Any?>>> =
            HashMap()

        /**
         * Only keys whose lists were built get an entry. Each is paired with a SimpleRowKey over
         * the linked cube and with that cube's relation.
         */
        init {
            this@MMapLinkedCubeFactorListCollection.map.keys.forEach {
                val subList = this@MMapLinkedCubeFactorListCollection.getIImmutableLinkedCubeFactorList(it)
                subList?.apply {
                    linkedCubeLists[it] =
                        Triple(
                            SimpleRowKey(this@MMapLinkedCubeFactorListCollection.linkedCubes.getCube(it.cubeId)),
                            this@MMapLinkedCubeFactorListCollection.linkedCubes.getCubeRelation(it.cubeId),
                            this
                        )
                }
            }
        }

        /**
         * setKey fills the cached key's array in place before the lookup, and that array is reused
         * by every call for the same cubeMeasureKey. Returns null for keys without a built list.
         */
        fun tryGetValue(cubeMeasureKey: CubeMeasureKey, setKey: (IntArray, CubeRelation) -> Unit): Any? {
            val triple = this.linkedCubeLists[cubeMeasureKey]
            return if (triple == null) null else {
                val cacheKey = triple.first
                val cubeRelation = triple.second
                val linkedCubeList = triple.third
                setKey(cacheKey.array, cubeRelation)
                linkedCubeList.tryGetValue(cacheKey)
            }
        }
    }
}
