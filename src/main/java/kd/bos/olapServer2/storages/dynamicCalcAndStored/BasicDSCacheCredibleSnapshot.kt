/*
 * A credible snapshot that reports nothing: it has no non-credible partitions and no credible
 * base/cache pairs.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.common.emptyIntArray

internal object BasicDSCacheCredibleSnapshot : IDSCacheCredibleSnapshot {
    /**
     * This is a getter, so each read returns the shared emptyIntArray.
     */
    override val notCrediblePartitions: IntArray get() = emptyIntArray

    override val crediblePartitionPairs: List<BaseCachePartitionPair> = emptyList()
}
