/*
 * Decides whether a cube data key falls inside any of a set of lock scopes, and which ones, by
 * indexing scope positions in bitmaps keyed by dimension member. Every scope must be a
 * SliceScopeV2, and the first scope's dimensions fix the layout. All scopes' member lists are
 * batch-decoded into one stream, which MemberBitMapCollection turns into one bitmap per dimension
 * and member, marking the scopes that hold it. The index is built lazily: construction interrupts
 * any earlier background build and starts a thread that forces it, and any query also forces it. A
 * key matches when, for every dimension, its member's bitmap is non-empty and the AND of those
 * bitmaps still has a set bit.
 */
package kd.bos.olapServer2.metadata

import java.util.concurrent.atomic.AtomicReference
import java.util.function.Predicate

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.collections.IntHashSet
import kd.bos.olapServer2.collections.IntMaps
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.query.match.AbstractMatchBitmap
import kd.bos.olapServer2.query.match.MatchBitmapType

class BitMapCubeDataLockScopes(xId: Int, val cubeDataScopes: CubeDataScopeCollection) :
    AbstractMetadata(xId), ICubeDataLockScopes {

    companion object {
        /**
         * Shared across instances, so a newer instance can reach the build thread started by an
         * older one; it holds null once that build finishes.
         */
        private val currentBuildBitMapThread = AtomicReference<Thread?>(null)
    }

    val dimensions: Array<Dimension>

    init {
        // Only the first scope is type-checked here; the lazy build checks the rest when it runs.
        require(cubeDataScopes.count > 0 && cubeDataScopes[0] is SliceScopeV2)
        dimensions = (cubeDataScopes[0] as SliceScopeV2).dimensions
        try {
            // 打断之前未完成的后台构建
            currentBuildBitMapThread.get()?.interrupt()
        } catch (ex: Throwable) {
        }
    }

    /**
     * Kotlin's default lazy is synchronized, so a query arriving while the background thread
     * builds waits for that build rather than starting a second one.
     */
    private val bitMapCollection = lazy {
        val encoding = SliceScopeV2Encoding<Dimension, Member>(dimensions)
        val members = cubeDataScopes.map {
            require(it is SliceScopeV2)
            it.members
        }
        val itr = encoding.batchDecode(members.iterator())
        MemberBitMapCollection(dimensions, cubeDataScopes.count, itr)
    }

    init {
        // Runs after the lazy property is initialised, so the thread's block can read it; the
        // thread starts itself in its own init.
        currentBuildBitMapThread.set(BuildBitMapThread("buildBitMapThread") { bitMapCollection.value })
    }

    override fun contains(dimension: Dimension): Boolean {
        return dimensions.contains(dimension)
    }

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
        return bitMapCollection.value.containsAnyMember(dimension, members)
    }

    /**
     * Returns scope positions, not names; an empty member list returns an empty set without
     * forcing the index.
     */
    override fun getContainsAnyMemberScopeNames(dimension: Dimension, members: Collection<Member>): IntHashSet {
        return if (members.isEmpty()) {
            IntHashSet()
        } else {
            bitMapCollection.value.getContainsAnyMemberScopeNames(dimension, members)
        }
    }

    override val dimensionKeysFilter: IDimensionKeysFilter
        get() = IDimensionKeysFilter { key ->
            bitMapCollection.value.test(key)
        }

    override fun test(t: IDimensionKeys): Boolean {
        return bitMapCollection.value.test(t)
    }

    /**
     * Bit indexes from the collection are positions in cubeDataScopes, so each one maps straight
     * to that scope's name.
     */
    override fun getLockScopeNames(key: IDimensionKeys): Array<String> {
        val positions = bitMapCollection.value.getLockScopePositions(key)
        return positions.map { cubeDataScopes[it].name }.toTypedArray()
    }

    private class BuildBitMapThread(name: String, private val block: () -> Unit) : Thread(name) {

        init {
            this.start()
        }

        /**
         * Any failure during the build, including an interrupt, is dropped; the next query
         * rebuilds through the lazy value. compareAndSet clears the shared reference only if it
         * still points to this thread, so a newer build's reference survives.
         */
        override fun run() {
            try {
                block.invoke()
            } catch (ex: Throwable) {
                return
            } finally {
                currentBuildBitMapThread.compareAndSet(this, null)
            }
        }
    }

    /**
     * Holds, per dimension, a map from member position to a bitmap whose set bits are the
     * positions of the scopes containing that member.
     */
    class MemberBitMapCollection(
        private val dimensions: Array<Dimension>,
        private val length: Int,
        points: Iterator<Array<Member>>
    ) :
        Predicate<IDimensionKeys> {
        private val memberBitMaps: Array<IntMaps.ArrayIntMap<AbstractMatchBitmap>>

        init {
            val creators = Array(dimensions.size) { IntMaps.create<BitMapCreator>() }
            var i = 0
            // The stream yields one member array per scope per dimension, in scope order and then
            // dimension order. With 2 dimensions, array i = 5 belongs to scope 5 / 2 = 2 and
            // dimension 5 % 2 = 1.
            for (members in points) {
                val position = i / dimensions.size
                val index = i % dimensions.size
                var bm = creators[index]
                for (member in members) {
                    var bitMap = bm.get(member.position)
                    if (bitMap == null) {
                        bitMap = BitMapCreator(length)
                        // addOrUpdate may return a different map instance, so both the local and
                        // the array slot are replaced to keep later inserts in the live map.
                        val newBm = bm.addOrUpdate(member.position, bitMap)
                        if (newBm !== bm) {
                            creators[index] = newBm
                            bm = newBm
                        }
                    }
                    bitMap.setPoint(position)
                }
                i++
            }

            memberBitMaps = creators.map {
                var list = IntMaps.create<AbstractMatchBitmap>()
                it.foreach { index, value ->
                    list = list.addOrUpdate(index, value.create())
                }
                list
            }.toTypedArray()
            // Confirms that the stream held exactly length scopes' worth of arrays.
            require(length == i / dimensions.size)
        }

        private fun getBtiMap(
            bitMaps: IntMaps.ArrayIntMap<AbstractMatchBitmap>,
            index: Int
        ): AbstractMatchBitmap {
            // A member that no scope contains has no entry and is treated as the shared empty
            // bitmap.
            return bitMaps.get(index) ?: AbstractMatchBitmap.EmptyBitmap
        }

        /**
         * True if at least one of the members appears in some scope for this dimension.
         */
        fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
            val position = dimensions.indexOf(dimension)
            val bitMaps = memberBitMaps[position]
            return members.any {
                val data = getBtiMap(bitMaps, it.position)
                data.matchBitmapType != MatchBitmapType.Empty
            }
        }

        fun getContainsAnyMemberScopeNames(
            dimension: Dimension,
            members: Collection<Member>
        ): IntHashSet {
            val position = dimensions.indexOf(dimension)
            val bitMaps = memberBitMaps[position]
            val positions = IntHashSet()
            for (member in members) {
                val data = getBtiMap(bitMaps, member.position)
                if (data.matchBitmapType != MatchBitmapType.Empty) {
                    var index = data.nextSetBit(0)
                    while (index != -1) {
                        positions.add(index)
                        index = data.nextSetBit(index + 1)
                    }
                }
            }
            return positions
        }

        /**
         * Fails fast on any dimension whose member is in no scope. The [min, max] window is the
         * overlap of each bitmap's lowest and highest scope position. Example: bitmaps {0,2} and
         * {2,5} give the window [2,2], the clone becomes {2}, and the AND keeps bit 2, so the
         * result is true. Disjoint windows return false before any AND.
         */
        override fun test(t: IDimensionKeys): Boolean {
            var min = Int.MIN_VALUE
            var max = Int.MAX_VALUE
            val length = dimensions.size
            val bitmaps = ArrayList<MatchMemberBitmap>(length)
            for (i in 0 until length) {
                val dimension = dimensions[i]
                val bitMap = getBtiMap(memberBitMaps[i], t.get(dimension.position))

                if (bitMap.matchBitmapType == MatchBitmapType.Empty) {
                    return false
                }

                val realBitMap = bitMap as MatchMemberBitmap

                min = maxOf(min, realBitMap.min)
                max = minOf(max, realBitMap.max)

                if (min > max) {
                    return false
                }

                bitmaps.add(realBitMap)
            }

            // The first bitmap is cloned because and() changes its receiver in place; ANDing the
            // stored bitmap directly would erase scopes from the index.
            var tempBitmap: AbstractMatchBitmap = bitmaps[0].cloneWithRange(min, max)
            for (k in 1 until length) {
                tempBitmap = tempBitmap.and(bitmaps[k])
                if (tempBitmap.matchBitmapType == MatchBitmapType.Empty) {
                    return false
                }
            }
            return true
        }

        private fun testCore(t: IDimensionKeys, getScopePosition: (AbstractMatchBitmap) -> Unit): Boolean {
            var min = Int.MIN_VALUE
            var max = Int.MAX_VALUE
            val length = dimensions.size
            val bitmaps = ArrayList<MatchMemberBitmap>(length)
            for (i in 0 until length) {
                val dimension = dimensions[i]
                val bitMap = getBtiMap(memberBitMaps[i], t.get(dimension.position))

                if (bitMap.matchBitmapType == MatchBitmapType.Empty) {
                    return false
                }

                val realBitMap = bitMap as MatchMemberBitmap

                min = maxOf(min, realBitMap.min)
                max = minOf(max, realBitMap.max)

                if (min > max) {
                    return false
                }

                bitmaps.add(realBitMap)
            }

            var tempBitmap: AbstractMatchBitmap = bitmaps[0].cloneWithRange(min, max)
            for (k in 1 until length) {
                tempBitmap = tempBitmap.and(bitmaps[k])
                if (tempBitmap.matchBitmapType == MatchBitmapType.Empty) {
                    return false
                }
            }
            getScopePosition.invoke(tempBitmap)
            return true
        }

        /**
         * Uses the same matching as test(), but collects every set bit of the final AND. A failed
         * match gives an empty array.
         */
        fun getLockScopePositions(key: IDimensionKeys): IntArray {
            val positions = ArrayList<Int>()

            var min = Int.MIN_VALUE
            var max = Int.MAX_VALUE
            val length = dimensions.size
            val bitmaps = ArrayList<MatchMemberBitmap>(length)
            var matched = true
            for (i in 0 until length) {
                val dimension = dimensions[i]
                val bitMap = getBtiMap(memberBitMaps[i], key.get(dimension.position))

                if (bitMap.matchBitmapType == MatchBitmapType.Empty) {
                    matched = false
                    break
                }

                val realBitMap = bitMap as MatchMemberBitmap

                min = maxOf(min, realBitMap.min)
                max = minOf(max, realBitMap.max)

                if (min > max) {
                    matched = false
                    break
                }
                bitmaps.add(realBitMap)
            }

            if (matched) {
                var tempBitmap: AbstractMatchBitmap = bitmaps[0].cloneWithRange(min, max)
                run {
                    var k = 1
                    while (k < length) {
                        tempBitmap = tempBitmap.and(bitmaps[k])
                        if (tempBitmap.matchBitmapType == MatchBitmapType.Empty) {
                            // A non-local return out of run, which ends the whole method with an
                            // empty result.
                            return positions.toIntArray()
                        }
                        k++
                    }
                }
                val it = tempBitmap
                var index = it.nextSetBit(0)
                while (index != -1) {
                    positions.add(index)
                    index = it.nextSetBit(index + 1)
                }
            }
            return positions.toIntArray()
        }
    }


    private class BitMapCreator(length: Int) {
        /**
         * The bit set is created only on the first setPoint, so a creator never given a point
         * yields the shared empty bitmap.
         */
        private val bitSetEx = lazy { BitSetEx(length) }

        /**
         * Starts inverted so that the first setPoint sets both bounds to that position.
         */
        private var _min = Int.MAX_VALUE
        private var _max = Int.MIN_VALUE

        fun create(): AbstractMatchBitmap {
            return if (bitSetEx.isInitialized()) {
                MatchMemberBitmap(bitSetEx.value, _min, _max)
            } else {
                AbstractMatchBitmap.EmptyBitmap
            }
        }

        fun setPoint(position: Int) {
            _min = minOf(position, _min)
            _max = maxOf(position, _max)
            bitSetEx.value.set(position)
        }
    }

    /**
     * min and max are the lowest and highest scope positions ever set, kept for range pruning in
     * test().
     */
    private class MatchMemberBitmap(
        private val bitMap: BitSetEx,
        val min: Int,
        val max: Int
    ) : AbstractMatchBitmap() {

        /**
         * Changes this bitmap's bits in place and returns this, or the shared empty bitmap when
         * nothing is left. ANDing with the empty bitmap leaves this unchanged.
         */
        override fun and(other: AbstractMatchBitmap): AbstractMatchBitmap {
            return when (other) {
                is MatchMemberBitmap -> {
                    bitMap.andWithStartPosition(other.bitMap, min)
                    if (bitMap.isEmpty()) {
                        AbstractMatchBitmap.EmptyBitmap
                    } else {
                        this
                    }
                }
                is AbstractMatchBitmap.EmptyBitmap -> {
                    this
                }
                else -> {
                    throw NotSupportedException()
                }
            }
        }

        override fun or(other: AbstractMatchBitmap): AbstractMatchBitmap {
            throw NotSupportedException()
        }

        override fun nextSetBit(fromIndex: Int): Int {
            return bitMap.nextSetBit(fromIndex)
        }

        override fun isMark(index: Int): Boolean {
            return bitMap.get(index)
        }

        override val matchBitmapType: MatchBitmapType
            get() = MatchBitmapType.Match

        /**
         * Copies the bits and clears those outside the window, but keeps the original min and max,
         * which and() later passes as the start position.
         */
        fun cloneWithRange(startPosition: Int, endPosition: Int): MatchMemberBitmap {
            val newBitMap = bitMap.clone().apply {
                clearOutOfRange(startPosition, endPosition)
            }
            return MatchMemberBitmap(newBitMap, min, max)
        }
    }
}
