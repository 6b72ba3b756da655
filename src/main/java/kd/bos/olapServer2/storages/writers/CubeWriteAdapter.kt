/*
 * Writes a cube at path: the metadata writer gets a callback that loads a fresh CubeWorkspace from
 * that path, and partition write adapters come from that workspace.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.ICubeWriteAdapter
import kd.bos.olapServer.dataAdapter.IMetadataWriter
import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.storages.CubeWorkspace

class CubeWriteAdapter(private val path: String) : ICubeWriteAdapter {
    private var _cubeWorkspace : CubeWorkspace? = null

    override fun getMetadataWriter(): IMetadataWriter {
        return MetadataWriter(path) { reLoadSubCubeWorkspaces() }
    }

    private fun reLoadSubCubeWorkspaces(){
        _cubeWorkspace = CubeWorkspace(path)
    }

    override fun createPartitionWriteAdapter(partitionKey: String): IPartitionWriteAdapter {
        // Throws until the metadata writer's callback has loaded a workspace.
        return _cubeWorkspace!!.partitionWorkspaces.getOrCreate(partitionKey).createPartitionWriteAdapter()
    }

    override fun close(){
        _cubeWorkspace?.close()
    }
}
