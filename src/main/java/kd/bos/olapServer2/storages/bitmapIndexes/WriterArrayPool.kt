/*
 * Keeps one per-thread set of reusable arrays and objects for building bitmap indexes over blocks
 * of rows, plus the caches that draw on them. createBitmapCache picks one of three BitmapCache
 * layouts by member count. Each cache takes rows 64 at a time through put64Values, packs them into
 * one 64-bit word per member, and flushes those words into per-member MemoryBitmapSegment objects
 * at a running word index. After 256 such calls, reset returns the segments to the pool so the
 * cache can take the next block, and release hands the cache's own arrays back. The pools are not
 * thread safe, so a pool and every cache taken from it belong to the thread that getOrCreate
 * served.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import java.util.BitSet

import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IntMaps
import kd.bos.olapServer2.collections.UnThreadSafeObjectPools
import kd.bos.olapServer2.dataEntities.IDimensionKeys

class WriterArrayPool {

    /**
     * Per-member scratch words for the two array-backed caches, indexed by member index and zeroed
     * again after each flush.
     */
    private val lastValuesCache = UnThreadSafeObjectPools.createLongArrayCache()

    private val segmentsArrayPool = UnThreadSafeObjectPools.ObjectPool(3) { -> IntMaps.ArrayIntMap(arrayOfNulls<MemoryBitmapSegment>(16), BitSet()) }
    /**
     * Shared by all caches of this pool: reset returns every segment here and getOrCreateBitmap
     * takes them back out.
     */
    private val segmentsCache = UnThreadSafeObjectPools.ObjectPool(65536) { -> MemoryBitmapSegment() }

    private val dirtyLevelsPool = UnThreadSafeObjectPools.ObjectPool(3) { -> LevelDirtyCollection() }
    private val veryBigLastValuePool = UnThreadSafeObjectPools.ObjectPool(3) { -> IntMaps.ArrayIntMap(arrayOfNulls<Long>(2048), BitSet()) }
    private val bigDirtyPool = UnThreadSafeObjectPools.ObjectPool(3) { -> DirtyCollection() }
    private val columnsCache = UnThreadSafeObjectPools.createSegmentIntArrayCache()

    /**
     * Example: 1,000 members gives SmallArrayBitmapCache, 100,000 gives BigArrayBitmapCache, and
     * 8,388,608 or more gives VeryBigBitmapCache, which keeps its scratch words in a sparse map
     * instead of an array sized to the member count.
     */
    fun createBitmapCache(membersSize: Int): BitmapCache {
        require(membersSize >= 0)

        // pick the cache layout by member count
        return when {
            membersSize < (65536) -> BitmapCache.SmallArrayBitmapCache(membersSize, this)
            membersSize < (8_388_608) -> BitmapCache.BigArrayBitmapCache(membersSize, this)
            else -> BitmapCache.VeryBigBitmapCache(membersSize, this)
        }
    }

    fun createSegmentCellSetCache(dimensionCount: Int) =
            SegmentCellSetCache(dimensionCount, this)

    /**
     * Growable list of int indexes; entries are appended without duplicate checks, so one index
     * may appear many times.
     */
    class DirtyCollection {

        private var _dirtyItems = IntArray(64)
        private var _size = 0

        val size: Int get() = _size
        val dirtyItems: IntArray get() = _dirtyItems

        fun setDirty(index: Int) {

            var items = _dirtyItems
            // Doubling keeps appends amortised constant: 64, then 128, then 256 slots and so on.
            if (_size >= items.size) items = resize()

            items[_size++] = index
        }

        private fun resize(): IntArray {
            _dirtyItems = _dirtyItems.copyOf(_dirtyItems.size * 2)
            return _dirtyItems
        }

        // Only the size is reset; the backing array keeps its grown capacity for reuse.
        fun clear() {
            _size = 0
        }
    }

    /**
     * Groups dirty member indexes by level, creating a DirtyCollection for a level on first use.
     */
    class LevelDirtyCollection {

        private var _levels = IntMaps.ArrayIntMap(arrayOfNulls<DirtyCollection>(16), BitSet())

        private var _maxDirtyLevelIndex = 0
        val maxDirtyLevelIndex: Int get() = _maxDirtyLevelIndex

        fun getDirtyLevel(levelIndex: Int): DirtyCollection {
            var level = _levels[levelIndex]
            if (level === null) {
                level = DirtyCollection()
                // addOrUpdate's result is stored back, since the map used from then on is the one
                // it returns.
                _levels = _levels.addOrUpdate(levelIndex, level)
            }
            return level
        }

        fun setDirty(levelIndex: Int, memberIndex: Int) {
            getDirtyLevel(levelIndex).setDirty(memberIndex)
            _maxDirtyLevelIndex = Math.max(_maxDirtyLevelIndex, levelIndex)
        }

        /**
         * Resets only the recorded maximum; the per-level collections and their entries are left
         * as they are.
         */
        fun clear() {
            _maxDirtyLevelIndex = 0
        }
    }

    /**
     * Column-major copy of a block of dimension-key rows, with one int array per dimension taken
     * from the pool's columns cache.
     */
    class SegmentCellSetCache(columnSize: Int, arrayPool: WriterArrayPool) {

        private val _columns = arrayPool.columnsCache.createArray(columnSize)

        fun fill(source: IImmutableList<IDimensionKeys>, startIndex: Long) {

            val columns = _columns

            // Copies exactly 65536 rows, so source must hold rows startIndex through startIndex +
            // 65535, each column array must hold 65536 entries, and no row may have more keys than
            // there are columns; row i of the block lands at position i of every column.
            for (i in 0 until 65536) {
                val index = i + startIndex
                val values = source[index]

                val count = values.count
                for (j in 0 until count) {
                    columns[j][i] = values.get(j)
                }
            }
        }

        fun getIntArray(columnIndex: Int) = _columns[columnIndex]
    }


    /**
     * Builds one MemoryBitmapSegment per member from successive 64-row batches; bitmaps maps
     * member index to its segment, and dirtyLevels is taken from the pool.
     */
    abstract class BitmapCache private constructor(
            protected val membersSize: Int,
            protected val arrayPool: WriterArrayPool) {

        val dirtyLevels = arrayPool.dirtyLevelsPool.create()

        val bitmaps: IntMaps.ArrayIntMap<MemoryBitmapSegment> get() = _bitmaps
        private var _bitmaps : IntMaps.ArrayIntMap<MemoryBitmapSegment> = arrayPool.segmentsArrayPool.create()

        abstract fun put64Values(values:IntArray, start:Int)

        /**
         * Clears every segment and returns it to the shared segment pool, then empties the map, so
         * the next block starts with no members.
         */
        open fun reset(){
            _bitmaps.foreach { _, v ->
                v.clear()
                arrayPool.segmentsCache.release(v)
            }

            _bitmaps.clear()
            dirtyLevels.clear()
        }

        /**
         * Segments are created lazily, so members that never appear in the block own no segment.
         */
        fun getOrCreateBitmap(memberIndex: Int): MemoryBitmapSegment {

            var bitmap = _bitmaps[memberIndex]
            if (bitmap === null) {
                bitmap = arrayPool.segmentsCache.create()
                _bitmaps = _bitmaps.addOrUpdate(memberIndex, bitmap)
            }

            return bitmap
        }

        /**
         * Returns the map and dirty levels to the pool; subclasses call this last, after returning
         * their own arrays.
         */
        open fun release() {
            arrayPool.dirtyLevelsPool.release(dirtyLevels)
            arrayPool.segmentsArrayPool.release(_bitmaps)
        }

        class SmallArrayBitmapCache(membersSize: Int, arrayPool: WriterArrayPool) : BitmapCache(membersSize, arrayPool) {

            /**
             * Sized to membersSize, so every member index passed in must be below it.
             */
            private val lastValues = arrayPool.lastValuesCache.createArray(membersSize)

            /**
             * Index of the next 64-bit word to write in each member's segment; it goes up by one
             * per put64Values call.
             */
            private var longIndex = 0

            /**
             * Reads values[start] to values[start + 63]. Example: if rows 0 and 3 carry member 5,
             * lastValues[5] becomes 1 or 8, which is 9, and that word is written at longIndex in
             * member 5's segment.
             */
            override fun put64Values(values: IntArray, start: Int) {

                val lastValues = lastValues

                // Min and max bound the flush scan to the member range seen in this batch instead
                // of the whole array.
                var minMemberIndex = Integer.MAX_VALUE
                var maxMemberIndex = -1

                // bit i of a member's word marks the i-th of the 64 rows
                (0 until 64).forEach { i ->

                    val memberIndex = values[start + i]

                    maxMemberIndex = Math.max(maxMemberIndex,memberIndex)
                    minMemberIndex = Math.min(minMemberIndex,memberIndex)

                    lastValues[memberIndex] = lastValues[memberIndex] or (1L shl i)
                }

                putAndResetLastValues(minMemberIndex,maxMemberIndex)
            }

            private fun putAndResetLastValues(minMemberIndex: Int, maxMemberIndex: Int) {

                val lastValues = lastValues
                var longIndex = longIndex

                var i = minMemberIndex
                // Four members per step, then the tail. Example: for min 10 and max 17 the loop
                // handles 10 to 13, stops at i = 14 since 18 > 17, and the tail loop handles 14 to
                // 17.
                while (i + 4 <= maxMemberIndex) {

                    val lastValue0 = lastValues[i]
                    if(lastValue0 != 0L) {
                        getOrCreateBitmap(i).set(longIndex,lastValue0)

                        // Zeroing after the write leaves the scratch array empty for the next
                        // batch, which lets the OR in put64Values start from clean words.
                        lastValues[i] = 0L
                    }
                    val lastValue1 = lastValues[i + 1]
                    if(lastValue1 != 0L) {
                        getOrCreateBitmap(i + 1).set(longIndex,lastValue1)

                        lastValues[i + 1] = 0L
                    }

                    val lastValue2 = lastValues[i + 2]
                    if(lastValue2 != 0L) {
                        getOrCreateBitmap(i + 2).set(longIndex,lastValue2)

                        lastValues[i + 2] = 0L
                    }
                    val lastValue3 = lastValues[i + 3]
                    if(lastValue3 != 0L) {
                        getOrCreateBitmap(i + 3).set(longIndex,lastValue3)

                        lastValues[i + 3] = 0L
                    }

                    i += 4
                }

                for (ii in i..maxMemberIndex) {
                    val lastValue = lastValues[ii]
                    if(lastValue != 0L) {
                        getOrCreateBitmap(ii).set(longIndex,lastValue)

                        lastValues[ii] = 0L
                    }
                }

                this.longIndex = longIndex + 1
            }

            override fun reset() {

                // A block is complete after 256 batches, which is 16,384 rows.
                require(longIndex == 256)

                if (longIndex != 256) {

                    val lastValues = lastValues
                    (0 until membersSize).forEach { i -> lastValues[i] = 0L }
                }

                longIndex = 0

                super.reset()
            }

            /**
             * After release longIndex is -1, so a later release does not call reset again.
             */
            override fun release() {
                if(longIndex > 0) reset()
                longIndex = -1
                arrayPool.lastValuesCache.release(lastValues)
                super.release()
            }
        }

        /**
         * For larger member counts: instead of scanning a member range, it records each member
         * touched in the batch and flushes only those.
         */
        class BigArrayBitmapCache(membersSize: Int, arrayPool: WriterArrayPool) : BitmapCache(membersSize, arrayPool) {

            private val lastValues = arrayPool.lastValuesCache.createArray(membersSize)
            private val _dirtyMembers = arrayPool.bigDirtyPool.create()

            private var longIndex = 0

            override fun put64Values(values: IntArray, start: Int) {

                val lastValues = lastValues

                (0 until 64).forEach { i ->

                    val memberIndex = values[start + i]

                    lastValues[memberIndex] = lastValues[memberIndex] or (1L shl i)

                    // Every row adds an entry, so a member seen in several rows is listed several
                    // times.
                    _dirtyMembers.setDirty(memberIndex)
                }

                putAndResetLastValues()
            }

            private fun putAndResetLastValues() {

                val dirtyMembers = _dirtyMembers.dirtyItems
                val dirtyArraySize = _dirtyMembers.size

                val lastValues = lastValues
                var longIndex = longIndex

                (0 until dirtyArraySize).forEach { j ->

                    val i = dirtyMembers[j]

                    // The non-zero check makes duplicates harmless: the first visit writes and
                    // zeroes the word, and later visits of the same member skip it.
                    if (lastValues[i] != 0L) {

                        getOrCreateBitmap(i).set(longIndex,lastValues[i])

                        lastValues[i] = 0L
                    }
                }

                // Emptied after each flush so the list only ever holds the current batch's
                // members.
                _dirtyMembers.clear()

                this.longIndex = longIndex + 1
            }

            override fun reset() {

                require(longIndex == 256)

                if (longIndex != 256) {

                    val lastValues = lastValues
                    (0 until membersSize).forEach { i -> lastValues[i] = 0L }
                    _dirtyMembers.clear()
                }

                longIndex = 0


                super.reset()
            }

            override fun release() {
                if(longIndex > 0) reset()
                longIndex = -1
                arrayPool.lastValuesCache.release(lastValues)
                arrayPool.bigDirtyPool.release(_dirtyMembers)
                super.release()
            }
        }

        /**
         * Keeps scratch words in a sparse map from member index to Long, so memory follows the
         * members present in a batch rather than membersSize.
         */
        class VeryBigBitmapCache(membersSize: Int, arrayPool: WriterArrayPool) : BitmapCache(membersSize, arrayPool) {
            private var lastValues = arrayPool.veryBigLastValuePool.create()

            private var longIndex = 0

            override fun put64Values(values: IntArray, start: Int) {

                var lastValues = lastValues

                (0 until 64).forEach { i ->

                    val memberIndex = values[start + i]

                    val oldValue = lastValues[memberIndex] ?: 0L
                    // The map returned by addOrUpdate is kept in the local and stored into the
                    // field after the loop.
                    lastValues = lastValues.addOrUpdate(memberIndex, oldValue or (1L shl i))
                }

                this.lastValues = lastValues

                putAndResetLastValues()
            }

            private fun putAndResetLastValues() {

                // Every entry present was set in this batch, so no zero check is needed before
                // writing.
                lastValues.foreach { i, value ->
                    getOrCreateBitmap(i).set(longIndex,value)
                }

                lastValues.clear()

                longIndex++
            }

            override fun reset() {

                require(longIndex == 256)

                if (longIndex != 256) {
                    lastValues.clear()
                }

                longIndex = 0

                super.reset()
            }

            override fun release() {
                if(longIndex > 0) reset()
                longIndex = -1
                arrayPool.veryBigLastValuePool.release(lastValues)
                super.release()
            }
        }
    }

    companion object {
        // one pool per thread, since the pools themselves are not thread safe
        private val threadCache = ThreadLocal<WriterArrayPool>()
        /**
         * Lazily creates this thread's pool on first call and returns the same instance to later
         * calls on that thread.
         */
        fun getOrCreate(): WriterArrayPool {
                var o = threadCache.get()

                return when {
                    o !== null -> o
                    else -> {
                        val pool = WriterArrayPool()
                        threadCache.set(pool)
                        pool
                    }
                }
            }
    }
}
