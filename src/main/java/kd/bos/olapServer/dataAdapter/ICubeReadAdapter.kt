/*
 * Gives an opened cube's metadata reader and its partitions' read adapters.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface ICubeReadAdapter : Closeable {
    val metadataReader: IMetadataReader

    val partitionReadAdapters: Iterable<IPartitionReadAdapter>
}
