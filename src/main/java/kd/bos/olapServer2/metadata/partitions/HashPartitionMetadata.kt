/*
 * Splits facts by hashing a single dimension's member position. For example, a bucket size of 4
 * sends position 10 to partition 2. Only hash values reached by existing members become items,
 * duplicates are merged by toSet, and each item's key is the dimension name followed by "Hash" and
 * the value.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Dimension

class HashPartitionMetadata(private val dimension: Dimension, private val hashFunction: (Int) -> Int) : ICubePartitionMetadata {

    constructor(dimension: Dimension, bucketSize: Int) : this(dimension, { it % bucketSize })

    override fun createPartitionItems(): Iterable<HashPartitionItem> {
        val hashes = dimension.members.map { hashFunction(it.position) }.toSet()
        return hashes.map { HashPartitionItem(dimension, it, dimension.name+"Hash"+it, hashFunction) }
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        return hashFunction(keys[dimension.position])
    }

    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        // Two instances are equal only if the dimensions match and both hash functions agree on
        // every position from 0 to nextUnusedPosition - 1.
        return if (other is HashPartitionMetadata && this.dimension.position == other.dimension.position && this.dimension.name == other.dimension.name && this.dimension.members.nextUnusedPosition == other.dimension.members.nextUnusedPosition) {
            var bresult = true
            val count = this.dimension.members.nextUnusedPosition
            for (i in 0 until count) {
                if (hashFunction(i) != other.hashFunction(i)) {
                    bresult = false
                    break
                }
            }
            bresult
        } else
            return false
    }
}
