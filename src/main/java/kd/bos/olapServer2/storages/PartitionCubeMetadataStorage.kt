/*
 * Delegates every metadata-database member to metaDatabase and broadcasts metadata events to the
 * partition sub-workspaces. invokeEvent binds the event at cube level, then chooses the receiving
 * sub-workspaces by event type, and finally invokes the event once.
 */
package kd.bos.olapServer2.storages

import java.util.concurrent.locks.ReadWriteLock

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.events.ClearDSCacheEvent
import kd.bos.olapServer2.metadata.events.CreateDimensionEvent
import kd.bos.olapServer2.metadata.events.CreateMemberEvent
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.metadata.extend.IExtendCube
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem

class PartitionCubeMetadataStorage(val metaDatabase: IMetadataDatabase,
                                   private val subCubeWorkspaces: IPartitionCubeWorkspaceCollection<PartitionCubeWorkspace>):ICubeMetadataStorage, IMetadataDatabase {
    override val extendCube: IExtendCube get() = metaDatabase.extendCube

    override val extendMetadataLock: ReadWriteLock get() = metaDatabase.extendMetadataLock

    override fun close() {
        metaDatabase.close()
    }

    override fun build(): Cube =  metaDatabase.build()

    override fun copyTo(targetPath: String) {
        metaDatabase.copyTo(targetPath)
    }

    override fun createWriterContext(): IMetadataWriterContext {
        return metaDatabase.createWriterContext()
    }

    override val extMetaFileNames: Array<String>
        get() = metaDatabase.extMetaFileNames
    override val extMetaVersion: Long
        get() = metaDatabase.extMetaVersion
    override val fileNames: Array<String>
        get() = metaDatabase.fileNames
    override val metaFileNames: Array<String>
        get() = metaDatabase.metaFileNames

    override fun optimize() {
        metaDatabase.optimize()
    }

    override fun unload() {
        metaDatabase.unload()
    }

    /**
     * The event is bound at cube level before any sub-workspace binding, and it is invoked only
     * after all bindings.
     */
    override fun invokeEvent(event: MetadataEvent) {
        CommonCubeMetadataStorage.bind(event)
        invokeAll(event)
    }

    private fun invokeAll(event: MetadataEvent){
        when(event){
            is CreateMemberEvent -> {
                for(subWorkspace in subCubeWorkspaces){
                    //只有该维度定义在子cube才更新元数据
                    //为了保持各个模型一致，所以对于在父cube中定义而在子cube中没有出现的维度，就算有数据，也不更新元数据，直接丢弃
                    if (subWorkspace.metadata.dimensions.contains(event.dimBuilder.name))
                    {
                        subWorkspace.metadataStorage.bind(subWorkspace, event)
                    }
                }
            }
            is CreateDimensionEvent -> {
                // Only sub-workspaces that hold rows receive the event. Before each bind, rowCount
                // is overwritten with that sub-workspace's count. With counts 5, 0 and 8, binds
                // happen with 5 and then 8, and the event keeps 8.
                for(subWorkspace in subCubeWorkspaces){
                    val subRowCount = subWorkspace.rowCount
                    if(subRowCount > 0) {
                        event.rowCount = subRowCount
                        subWorkspace.metadataStorage.bind(subWorkspace, event)
                    }
                }
            }
            is ClearDSCacheEvent->{
                // Each base partition is mapped to its cache partition. EmptyPartitionItem means
                // there is no cache, so that item is skipped.
                for(basePartitionItem in event.basePartitionItems){
                    val cachePartitionItem = event.cube.getDSCachePartition(basePartitionItem)
                    if(cachePartitionItem != EmptyPartitionItem){
                        // tryGet can return null; in that case the null-safe call skips the bind.
                        val subWorkspace = subCubeWorkspaces.tryGet(cachePartitionItem.id)
                        subWorkspace?.metadataStorage?.bind(subWorkspace,event)
                    }
                }
            }
            else ->{
                // Any other event type is bound to every sub-workspace.
                for(subWorkspace in subCubeWorkspaces){
                    subWorkspace.metadataStorage.bind(subWorkspace, event)
                }
            }
        }
        // Runs once, after every selected sub-workspace has bound the event.
        event.invoke()
    }
}
