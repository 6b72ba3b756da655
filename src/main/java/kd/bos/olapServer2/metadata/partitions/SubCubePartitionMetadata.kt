/*
 * Singleton partition metadata that refuses to create items or match keys, throwing
 * NotSupportedException for both, and that equals only itself.
 */
package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys

internal object SubCubePartitionMetadata : ICubePartitionMetadata {
    override fun createPartitionItems(): IPartitionItemCollection {
        throw NotSupportedException()
    }

    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        throw NotSupportedException()
    }

    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        return other === this
    }
}
