/*
 * Builds per-member bitmap segments for a block of 65536 rows of one dimension. add maps each
 * row's member to a dense virtual index and fills a pooled cache 64 rows at a time. It then ORs
 * each member's bits into its ancestors level by level. Finally it either writes every cached
 * bitmap through getBitmap or, when the strategy refuses, only flags the segment in a lazily
 * created list.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import kd.bos.olapServer2.collections.IMutableListBoolean
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.IMinMutableBitmap
import kd.bos.olapServer2.metadata.dependencies.IDependencyDiagram

class DimensionBitmapIndexesWriter(private val memberRanges: IntRangeFoldIn,
                                   private val memberDependencies: IDependencyDiagram<*>,
                                   private val createUnBitmapList: () -> IMutableListBoolean,
                                   private val getBitmap: (Int) -> IMinMutableBitmap) {

    /**
     * Scratch buffer for switchToVirtualValue, sized to the 65536 values add requires and reused
     * by every call.
     */
    private val _cacheIntArray = IntArray(65536)

    private var _unBitmapList: IMutableListBoolean? = null

    /**
     * Created on first use, so a writer whose segments all pass the strategy never calls
     * createUnBitmapList.
     */
    private val unBitmapList: IMutableListBoolean get() =
        _unBitmapList ?: createUnBitmapList().also {
            _unBitmapList = it
        }

    fun add(rowIndex: Long, values: IntArray, arrayPool: WriterArrayPool) {
        require(values.size == 65536)
        val vs = memberRanges.switchToVirtualValue(values, _cacheIntArray)
        // Index of the 64-row word holding rowIndex, e.g. rowIndex 131072 gives word 2048.
        var bitmapIndex = rowIndex ushr 6

        val bitmapSegmentCache = arrayPool.createBitmapCache(memberRanges.totalSize)
        //可以创建，或还未到时候时，进行该判断。
        val strategy = DistinctMemberCountStrategy(bitmapSegmentCache)
        // Each 16384-row segment spans 256 words, so bitmapIndex advances by 256 per pass and
        // bitmapIndex ushr 8 is the segment number (word 2048 is segment 8).
        for (i in 0 until vs.size step 16384) {
            for (j in (i until i + 16384) step 64) {
                bitmapSegmentCache.put64Values(vs, j)
            }
            updateDependencyBitmap(bitmapSegmentCache)

            // Checked after parents are merged, so the distinct count includes ancestors; a
            // refused segment is discarded and only flagged.
            if (!strategy.canCreateAll()) {
                unBitmapList.set(bitmapIndex ushr 8, true)
                unBitmapList.flush()
                bitmapSegmentCache.reset()
                bitmapIndex += 256
                continue
            } else {
                putToFile(bitmapIndex, bitmapSegmentCache)
                bitmapIndex += 256
            }
        }
        bitmapSegmentCache.release()
    }

    /**
     * Maps each cached virtual member back to its real index, applies the segment's words and
     * dirty flags at bitmapIndex, then clears the cache for the next segment.
     */
    private fun putToFile(bitmapIndex: Long, bitmapSegments: WriterArrayPool.BitmapCache) {
        bitmapSegments.bitmaps.foreach { memberIndex, bitmapSegment ->
            val bitmap = getBitmap.invoke(memberRanges.getRealIndex(memberIndex))
            if (bitmap != null) {
                bitmap.update(bitmapIndex, bitmapSegment.values, bitmapSegment.dirtyFlags)
            }
        }
        bitmapSegments.reset()
    }

    /**
     * Level 0 starts with every cached member. Each unmerged member is ORed into its parents, and
     * each parent is queued at its own level. Levels are walked upward so parents merge after
     * their children, and isMerged stops a member being ORed twice.
     */
    private fun updateDependencyBitmap(bitmapSegments: WriterArrayPool.BitmapCache) {
        val dirtyLevels = bitmapSegments.dirtyLevels
        var dirtyFlags = dirtyLevels.getDirtyLevel(0)
        var level = 0
        collectDirtyFlags(bitmapSegments, dirtyFlags)

        while (true) {
            val dirtySize = dirtyFlags.size
            val dirtyItems = dirtyFlags.dirtyItems
            for (i in 0 until dirtySize) {
                val dirtyMemberIndex = dirtyItems[i]
                val bitmap = bitmapSegments.getOrCreateBitmap(dirtyMemberIndex)
                if (!bitmap.isMerged) {
                    memberDependencies.getParents(memberRanges.getRealIndex(dirtyMemberIndex))?.forEach {
                        val virtualIndex = memberRanges.getVirtualIndex(it.id)
                        bitmapSegments.getOrCreateBitmap(virtualIndex).or(bitmap)
                        dirtyLevels.setDirty(it.level, virtualIndex)
                    }
                    bitmap.isMerged = true
                }
            }
            dirtyFlags.clear()
            if (++level <= dirtyLevels.maxDirtyLevelIndex)
                dirtyFlags = dirtyLevels.getDirtyLevel(level)
            else {
                dirtyLevels.clear()
                return
            }
        }
    }

    private fun collectDirtyFlags(bitmapSegments: WriterArrayPool.BitmapCache, dirtyFlags: WriterArrayPool.DirtyCollection) {
        bitmapSegments.bitmaps.foreach { i, _ ->
            dirtyFlags.setDirty(i)
        }
    }

}
