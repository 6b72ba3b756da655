/*
 * A snapshot with no credible pairs; the caller supplies every not-credible partition id.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

class SandBoxDSCacheCredibleSnapshot(
        override val notCrediblePartitions: IntArray
) : IDSCacheCredibleSnapshot {
    override val crediblePartitionPairs: List<BaseCachePartitionPair> = emptyList()
}
