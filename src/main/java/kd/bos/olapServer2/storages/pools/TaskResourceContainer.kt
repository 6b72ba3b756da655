/*
 * Builds and caches, for one query task, the dimension lists, measure lists, member bitmaps and
 * index scanners that a query reads from CubeDataStorage. Member filters come out as bitmaps or
 * index scanners. When splitCount is non-zero, SplitImmutableBitmap or SplitIndexScanner joins two
 * sides at splitCount. One side is index-backed: per-member query bitmaps, the dimension's
 * un-bitmap index scanner and segment max/min info. The other reads the dimension list through a
 * number-set filter. Storage objects are created once per key in realResCache, and composed
 * single-member bitmaps are kept in virtualResCache.
 */
package kd.bos.olapServer2.storages.pools

import kd.bos.olapServer2.collections.IImmutableBitmap
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IIndexScanner
import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.IQueryBitmap
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.collections.SplitImmutableBitmap
import kd.bos.olapServer2.collections.SplitIndexScanner
import kd.bos.olapServer2.collections.VirtualImmutableListLong
import kd.bos.olapServer2.collections.VirtualImmutableListLongWithIndexScanner
import kd.bos.olapServer2.common.OlapConfigItem
import kd.bos.olapServer2.common.maxAndMinOf
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.VirtualQueryBitmap
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableBitmapContainer
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.IImmutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.IndexScannerByMainDataSegmentInfoV2
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.AllValidQueryBitmap
import kd.bos.olapServer2.query.AndIndexScanner
import kd.bos.olapServer2.query.EmptyQueryBitmap
import kd.bos.olapServer2.query.IQueryResourceContainer
import kd.bos.olapServer2.query.ImmutableOrBitmap
import kd.bos.olapServer2.query.ImmutableRowValidBitmap
import kd.bos.olapServer2.query.OrIndexScanner
import kd.bos.olapServer2.query.inv
import kd.bos.olapServer2.query.models.BitSetFilterMemberCollection
import kd.bos.olapServer2.query.models.ImmutableRoaringBitmapFilterMemberCollection
import kd.bos.olapServer2.query.models.SplitFilterMemberCollection
import kd.bos.olapServer2.storages.CubeDataStorage

/**
 * A splitCount of zero turns off every index-backed path. rowCount is passed to storage when lists
 * are created and to the row-valid bitmap.
 */
open class TaskResourceContainer(protected val splitCount: Long,
                                 protected val rowCount: Long,
                                 protected val dataStorage: CubeDataStorage) : IQueryResourceContainer {

    companion object {
        /**
         * Member-count threshold (default 7, range 1 to Int.MAX_VALUE). A multi-member bitmap
         * request with this many members or more uses only the filtered-list side, and above it
         * the filter's constructor argument rises from 64 to 16*1024.
         */
        internal val usingBitmapIndexMaxMemberCountConfigItem
                = OlapConfigItem.OlapConfigIntTypeItem("Query_UsingBitmapIndexMaxMemberCount", 7, 1, Int.MAX_VALUE)
        var usingBitmapIndexMaxMemberCount: Int
            get() = usingBitmapIndexMaxMemberCountConfigItem.value
            set(value) {
                usingBitmapIndexMaxMemberCountConfigItem.value = value
            }

        /**
         * Member-count threshold (default 1024). At or above it, getIndexScanner uses only the
         * segment max/min scanner.
         */
        internal val usingSegmentIndexMaxMemberCountConfigItem
                = OlapConfigItem.OlapConfigIntTypeItem("Query_UsingSegmentIndexMaxMemberCount", 1024, 1, Int.MAX_VALUE)
        var usingSegmentIndexMaxMemberCount: Int
            get() = usingSegmentIndexMaxMemberCountConfigItem.value
            set(value) {
                usingSegmentIndexMaxMemberCountConfigItem.value = value
            }
    }

    /**
     * Composed single-member bitmaps keyed by Member. They are kept apart from realResCache, which
     * also uses Member keys but for the raw query bitmap.
     */
    private val virtualResCache = HashMap<Any, Any>()
    /**
     * Storage-created objects keyed by Dimension, Member, Measure or a dimension key id.
     */
    private val realResCache = HashMap<Any, Any>()

    override fun getDimensionList(dimension: Dimension): IImmutableListInt = getImmutableListIntCore(dimension)

    override fun getMeasureList(measure: Measure): IImmutableList<Any> = getImmutableListMeasureCore(measure)

    /**
     * The filter holds just member.position, so the list side matches rows whose dimension value
     * is that member.
     */
    private fun getImmutableBitmap(dimension: Dimension, member: Member): IImmutableBitmap {
        return getOrCreate(virtualResCache, member) {
            val matcher = NumberSetFilter(0)
            matcher.add(member.position)
            val listInt = getImmutableListIntCore(dimension)
            val secondBitmap = VirtualImmutableListLong(listInt, matcher.whiteListFilter)
            // With a split, the index side is the member's query bitmap. When the dimension has an
            // un-bitmap index scanner (anything other than EmptyIndexScanner), that bitmap is
            // OR-ed with a filtered list read restricted by the scanner.
            val bitmap = if (splitCount == 0L) {
                secondBitmap
            } else {
                val unBitmapIndexScanner = getUnBitmapIndexScannerCore(dimension)
                if (unBitmapIndexScanner == EmptyQueryBitmap.EmptyIndexScanner) {
                    val firstBitmap = getQueryBitmapCore(member)
                    SplitImmutableBitmap(firstBitmap, secondBitmap, splitCount)
                } else {
                    val firstBitmap = ImmutableOrBitmap(arrayOf(getQueryBitmapCore(member),
                            VirtualImmutableListLongWithIndexScanner(listInt, matcher.whiteListFilter, unBitmapIndexScanner)))
                    SplitImmutableBitmap(firstBitmap, secondBitmap, splitCount)
                }
            }
            // FIXME 为什么不直接返回bitmap
            ImmutableBitmapWithCache(bitmap)
        }
    }

    /**
     * Multi-member results are rebuilt on each call and not cached; a single member is routed to
     * the cached path.
     */
    override fun getImmutableBitmap(dimension: Dimension, members: Collection<Member>): IImmutableBitmap {
        // 理论上至少应该有一个member
        val size = members.size
        val membersItr = members.iterator()
        if (size == 1)
                return getImmutableBitmap(dimension, membersItr.next())

        // A member collection of more than 8192 that is already a number-set filter is used
        // directly. Otherwise positions are copied into a NumberSetFilter whose argument grows
        // with size: with threshold 7, 5 members give 64, 500 give 16*1024 and 20000 give
        // 1024*1024.
        val nf = if (size > 8192 && members is INumberSetFilter) {
            members
        } else {
            val staticCount = if (size > 10000) {
                1024 * 1024
            } else if(size > usingBitmapIndexMaxMemberCount) {
                // FIXME 需要调整这个值
                16*1024
            } else {
                64
            }
            val matcher = NumberSetFilter(staticCount)
            members.forEach {
                matcher.add(it.position)
            }
            matcher.whiteListFilter
        }

        val listInt = getImmutableListIntCore(dimension)
        val secondBitmap = VirtualImmutableListLong(listInt, nf)
        // With the default threshold 7, seven or more members use only the list side, while 3
        // members OR three per-member query bitmaps.
        val bitmap = if (splitCount == 0L || size >= usingBitmapIndexMaxMemberCount) {
            secondBitmap
        } else {
            val firstBitmap = run unBitmapIndexScanner@{
                val unBitmapScanner = getUnBitmapIndexScannerCore(dimension)
                if (unBitmapScanner == EmptyQueryBitmap.EmptyIndexScanner) {
                    // The Array initializer runs in index order, so each next() consumes exactly
                    // one member.
                    val bitmaps = Array<IImmutableBitmap>(size) {
                        getQueryBitmapCore(membersItr.next())
                    }
                    return@unBitmapIndexScanner ImmutableOrBitmap(bitmaps)
                }
                val unBitmap = VirtualImmutableListLongWithIndexScanner(listInt, nf, unBitmapScanner)
                // The un-bitmap read sits in the extra last slot, so next() is still called
                // exactly size times.
                val bitmaps = Array<IImmutableBitmap>(size + 1) { index ->
                    if (index == size) {
                        unBitmap
                    } else {
                        getQueryBitmapCore(membersItr.next())
                    }
                }
                ImmutableOrBitmap(bitmaps)
            }
            SplitImmutableBitmap(firstBitmap, secondBitmap, splitCount)
        }

        return bitmap
    }

    /**
     * The second side reports every index as valid; the first side narrows candidates. An empty
     * collection fails in maxAndMinOf when splitCount is non-zero.
     */
    override fun getIndexScanner(dimension: Dimension, members: Collection<Member>): IIndexScanner {
        val memberCount = members.size
        val secondIndexScanner = VirtualQueryBitmap.AlwaysValidIndexScanner
        val firstIndexScanner = if (splitCount == 0L) {
            secondIndexScanner
        } else {
            // Positions 3, 9, 5 give max 9 and min 3 for the segment scanner.
            val (max, min) = maxAndMinOf(members)
            val maxMinScanner = IndexScannerByMainDataSegmentInfoV2(max, min, getImmutableMainSegmentInfoCore(dimension))
            // With 1024 or more members (default), per-member scanners are dropped and only
            // segments whose position range can match are scanned.
            if (memberCount >= usingSegmentIndexMaxMemberCount) {
                maxMinScanner
            } else {
                val membersItr = members.iterator()
                val unScanner = getUnBitmapIndexScannerCore(dimension)
                // A single member needs no OR when the dimension has no un-bitmap index. Otherwise
                // the un-bitmap scanner, AND-ed with the max/min scanner, is OR-ed with every
                // member's scanner.
                if (memberCount == 1 && unScanner == EmptyQueryBitmap.EmptyIndexScanner) {
                    getQueryBitmapCore(membersItr.next()).indexScanner
                } else {
                    val scanners = Array<IIndexScanner>(memberCount + 1) { index ->
                        if (index == memberCount) {
                            AndIndexScanner(arrayOf(unScanner, maxMinScanner))
                        } else {
                            getQueryBitmapCore(membersItr.next()).indexScanner
                        }
                    }
                    OrIndexScanner(scanners)
                }
            }
        }

        return if (splitCount == 0L) secondIndexScanner else SplitIndexScanner(firstIndexScanner, secondIndexScanner, splitCount)
    }

    /**
     * Returns (max, min) of member positions. The three filter collection types supply them from
     * their last and first properties without iterating, and any other collection is scanned by
     * position. require throws IllegalArgumentException when empty.
     */
    private fun maxAndMinOf(members: Collection<Member>): Pair<Int, Int> {
        require(members.isNotEmpty())
        var imfmc = members
        return when (imfmc) {
            is ImmutableRoaringBitmapFilterMemberCollection -> {
                imfmc.last to imfmc.first
            }
            is BitSetFilterMemberCollection -> {
                imfmc.last to imfmc.first
            }
            is SplitFilterMemberCollection -> {
                imfmc.last to imfmc.first
            }
            else -> members.maxAndMinOf { it.position }
        }
    }

    /**
     * Without a bitmap under ROW_VALID_UUID every row counts as valid. Otherwise the stored bitmap
     * is inverted with inv() and wrapped with rowCount, freshly on each call.
     */
    override fun getRowValidQueryBitmap(): IImmutableBitmap {
        val rowValidUUID = MutableBitmapContainer.ROW_VALID_UUID
        return if (!dataStorage.rowValidBitmaps.contains(rowValidUUID)) {
            AllValidQueryBitmap
        } else {
            ImmutableRowValidBitmap(rowCount, dataStorage.rowValidBitmaps.createImmutableBitmap(rowValidUUID).inv())
        }
    }

    /**
     * Creates the value on the first request for a key and returns the stored one afterwards.
     * createCore yields a non-null T, so a null lookup means the key is absent.
     */
    private fun <T: Any> getOrCreate(cache: HashMap<Any, Any>, key: Any, createCore: () -> T): T {
        var value = cache[key]
        if (value == null) {
            value = createCore()
            cache[key] = value
        }
        // The cast is unchecked, so a key reused for another resource type would surface as
        // ClassCastException in the caller.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    /**
     * Remembers the last index read and its value, so repeated reads of one index reach real only
     * once. _lastIndex starts at -1, so the first read of any non-negative index goes to real.
     */
    private class ImmutableBitmapWithCache(private val real: IImmutableBitmap) : IImmutableBitmap {
        private var _lastIndex: Long = -1L
        private var _lastValue: Long = 0L

        override fun get(index: Long): Long {
            if (_lastIndex == index) return _lastValue
            _lastIndex = index
            _lastValue = real[_lastIndex]
            return _lastValue
        }
    }

    /**
     * One list per dimension, shared by getDimensionList and every bitmap built for that
     * dimension.
     */
    private fun getImmutableListIntCore(dimension: Dimension): IImmutableListInt {
        return getOrCreate(realResCache, dimension) {
            dataStorage.createImmutableListInt(dimension, splitCount, rowCount)
        }
    }

    private fun getImmutableMainSegmentInfoCore(dimension: Dimension): IImmutableListMainDataSegmentInfoV2 {
        // Keyed by mainKeyId rather than the Dimension, so dimensions sharing that id share one
        // segment info.
        val mainDimIndexV3Id = with(Dimension) { dimension.mainKeyId }
        return getOrCreate(realResCache, mainDimIndexV3Id) {
            dataStorage.createZipImmutableMainDataSegmentInfo(dimension)
        }
    }

    private fun getUnBitmapIndexScannerCore(dimension: Dimension): IIndexScanner {
        // Keyed by indexKeyId. Callers compare the result with EmptyIndexScanner to skip the
        // un-bitmap path.
        val indexKeyId = with(Dimension) { dimension.indexKeyId }
        return getOrCreate(realResCache, indexKeyId) {
            dataStorage.createUnBitmapIndexScanner(dimension)
        }
    }

    private fun getQueryBitmapCore(member: Member): IQueryBitmap {
        return getOrCreate(realResCache, member) {
            dataStorage.createPureQueryBitmap(member)
        }
    }

    /**
     * One list per measure, created with rowCount.
     */
    private fun getImmutableListMeasureCore(measure: Measure): IImmutableList<Any> {
        return getOrCreate(realResCache, measure) {
            dataStorage.createImmutableListMeasure(measure, rowCount)
        }
    }
}
