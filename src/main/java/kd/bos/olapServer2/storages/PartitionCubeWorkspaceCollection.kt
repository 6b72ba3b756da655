/*
 * Keeps one slot per partition of a cube, indexed by the partition item's id. Each filled slot
 * holds a PartitionCubeWorkspace rooted at a subfolder named after the partition key. Construction
 * scans the cube folder and fills only partitions already stored on disk; the rest stay null until
 * getOrCreate creates them under a lock. clone builds a collection for new metadata, either
 * sharing the same slot array or rescanning the folder, reusing workspaces by key and closing
 * those left over.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.NotNullIterator
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.IPartitionItem
import kd.bos.olapServer2.metadata.partitions.IPartitionItemCollection
import kd.bos.olapServer2.monitorReports.HealthReportContainer

/**
 * 分区工作空间集合类
 */
class PartitionCubeWorkspaceCollection(
    /**
     * 此工作空间归属的CUBE
     */
    val cube: Cube,
    /**
     * 此工作空间归属的CUBE的数据目录
     */
    val path: String,
    private val subCubeWorkspaces: Array<PartitionCubeWorkspace?>,
    private val healthReports: HealthReportContainer
) : IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>, Iterable<PartitionCubeWorkspace> {
    /**
     * Taken from the cube passed in, and used to turn slot positions and keys into partition
     * items.
     */
    private val partitionItems: IPartitionItemCollection

    constructor(cube: Cube, path: String, healthReports: HealthReportContainer) : this(
        cube, path, createPartitionCubeWorkspaceArray(cube, path, null, healthReports), healthReports
    )

    init {
        this.partitionItems = cube.partitionItems
    }

    /**
     * The slot is read once without the lock and again inside synchronized(this), so two threads
     * missing the same slot end up with a single workspace.
     */
    override fun getOrCreate(partitionPosition: Int): PartitionCubeWorkspace =
        subCubeWorkspaces[partitionPosition] ?: synchronized(this) {
            val workspace = subCubeWorkspaces[partitionPosition] ?: createPartitionCubeWorkspace(cube, path, partitionItems.get(partitionPosition), this.healthReports).also { subCubeWorkspaces[partitionPosition] = it}
            workspace
        }

    override fun getOrCreate(partitionKey: String): PartitionCubeWorkspace {
        // The item's id doubles as the slot index, so ids must lie below the array size.
        return getOrCreate(partitionItems.get(partitionKey).id)
    }

    override fun tryGet(partitionPosition: Int): PartitionCubeWorkspace? {
        // Gives null for a partition not yet loaded or created, and never creates one.
        return subCubeWorkspaces[partitionPosition]
    }

    /**
     * 获得分区的最大数量
     */
    override val maxPartitionSize: Int get() {
        // Counts slots, empty ones included, not loaded workspaces.
        return subCubeWorkspaces.size
    }

    /**
     * With researchSubWorkspace false, the new collection shares this array, so a later
     * getOrCreate on either one is seen by both.
     */
    fun clone(newMetadata: Cube, researchSubWorkspace: Boolean): PartitionCubeWorkspaceCollection {
        return PartitionCubeWorkspaceCollection(
            newMetadata,
            path,
            if (researchSubWorkspace) createPartitionCubeWorkspaceArray(
                newMetadata, path, subCubeWorkspaces, healthReports
            ) else subCubeWorkspaces,
            healthReports
        )
    }

    /**
     * Yields loaded workspaces in slot order and skips empty slots.
     */
    override fun iterator(): Iterator<PartitionCubeWorkspace> =
        iterator {
            subCubeWorkspaces.forEach{
                if (it != null) yield(it)
            }
        }

    companion object {
        private fun createPartitionCubeWorkspaceArray(
            newMetadata: Cube,
            path: String,
            existsWorkspaces: Array<PartitionCubeWorkspace?>?,
            healthReports: HealthReportContainer
        ): Array<PartitionCubeWorkspace?> {
            val partitionItems = newMetadata.partitionItems
            // The array gets one slot per distinct key; for example, three items with keys a, b
            // and c give a size of 3.
            val partitionMap = partitionItems.associateBy { it.key }
            val result = arrayOfNulls<PartitionCubeWorkspace>(partitionMap.size)
            // Holds the existing workspaces by key. Entries are removed as they are reused, and
            // whatever remains at the end is closed.
            val currentWorkspaceDict: MutableMap<String, PartitionCubeWorkspace?> =
                HashMap()
            if (existsWorkspaces != null) {
                NotNullIterator.foreachNotNull(existsWorkspaces) {
                    currentWorkspaceDict.put(it.partitionItem.key, it)
                }
            }

            // Removing rather than reading means each old workspace is placed in at most one slot.
            val createOrReuse = { partitionItem: IPartitionItem ->
                val workspace = currentWorkspaceDict.remove(partitionItem.key)
                if (workspace == null) {
                    result[partitionItem.id] =
                        createPartitionCubeWorkspace(newMetadata, path, partitionItem, healthReports)
                } else {
                    // A reused workspace first receives its partition metadata from the new cube,
                    // and may then land at a different slot index.
                    workspace.onMetadataUpdated(
                        newMetadata.getPartitionCubeMetadata(partitionItem),
                        partitionItem
                    )
                    result[partitionItem.id] = workspace
                }
            }

            DefaultByteBufferProvider(path).use { bufferProvider ->
                run {
                    // The partition whose key is the empty string lives in the cube folder itself,
                    // so it is detected by control.dat there instead of by a subfolder.
                    val spPartition = partitionMap.get("")
                    if (spPartition != null && bufferProvider.exist(Paths.get("control.dat").toString())) {
                        createOrReuse.invoke(spPartition)
                    }
                }
                // Only folders whose name matches a partition key are loaded; other folders are
                // ignored.
                for (folder in bufferProvider.listFolder("")) {
                    val partitionItem = partitionMap.get(folder)
                    if (partitionItem != null) {
                        createOrReuse.invoke(partitionItem)
                    }
                }
            }

            // Closes old workspaces whose key matched no partition found on disk.
            currentWorkspaceDict.values.forEach { workspace -> workspace?.close() }
            return result
        }

        private fun createPartitionCubeWorkspace(
            newMetadata: Cube,
            path: String,
            partitionItem: IPartitionItem,
            healthReports: HealthReportContainer
        ): PartitionCubeWorkspace {
            val subMetadata = newMetadata.getPartitionCubeMetadata(partitionItem)
            val subPath = Paths.get(path, partitionItem.key).toString()
            return PartitionCubeWorkspace(subMetadata, subPath, partitionItem, healthReports)
        }
    }
}
