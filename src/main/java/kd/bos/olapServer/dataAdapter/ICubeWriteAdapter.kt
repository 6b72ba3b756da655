/*
 * Writes a cube: one metadata writer and a write adapter per partition key.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface ICubeWriteAdapter : Closeable {
    fun getMetadataWriter(): IMetadataWriter

    fun createPartitionWriteAdapter(partitionKey: String): IPartitionWriteAdapter
}
