/*
 * Allows writing a segment's member bitmaps only while the cache holds no more member bitmaps than
 * the configured threshold; the writer counts them after ancestors are merged in.
 */
package kd.bos.olapServer2.storages.bitmapIndexes

import kd.bos.olapServer2.common.OlapConfigItem

class DistinctMemberCountStrategy(private val bitmapCache: WriterArrayPool.BitmapCache) :
        IBitmapCreateStrategy {

    companion object {

        internal val SegmentMemberBitmapCreateThresholdConfigItem =
                OlapConfigItem.OlapConfigIntTypeItem("Save_SegmentMemberBitmapCreationThreshold", 1638, 0, 16384, null, false, true)
    }

    override fun canCreateAll(): Boolean =
            bitmapCache.bitmaps.count <= SegmentMemberBitmapCreateThresholdConfigItem.value
}
