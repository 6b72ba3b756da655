package kd.bos.olapServer2.storages

import kd.bos.olapServer.dataAdapter.IPartitionWriteAdapter
import kd.bos.olapServer2.backup.BackupConstant
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.storages.writers.PartitionWriteAdapter

/**
The workspace of a [Cube].
 *
 */
abstract class AbstractCubeWorkspace(metadata: Cube, private val path: String, val healthReports: HealthReportContainer) {

    /**
     * Volatile because onMetadataUpdated replaces it while other threads may read the metadata
     * property.
     */
    @Volatile
    private var _metadata = metadata

    val dataLock: ICubeDataLock = CubeDataLock()

    val rowValidBitmapLock: ICubeDataLock = CubeDataLock()

    private val _changeVersionManager = ChangeVersionManager()

    @Volatile
    private var _resourcePool: CubeResourcePool = CubeResourcePool(_metadata, DefaultByteBufferProvider(path), _changeVersionManager, healthReports)

    /**
     * Must stay declared after _resourcePool. Its initializer reads resourcePool, which would
     * still be null if this came first.
     */
    @Volatile
    private var _metadataStorage: CubeMetadataStorage = CubeMetadataStorage(resourcePool, path)


    val resourcePool get() = _resourcePool

    /**
    Get the data storage of the cube.
     */
    val dataStorage get() = _resourcePool.dataStorage

    /**
    Create a partition write adapter.
     */
    fun createPartitionWriteAdapter(): IPartitionWriteAdapter {
        val partitionKey = BackupConstant.getPartitionKey(this)
        return PartitionWriteAdapter(partitionKey, _metadata, _resourcePool)
    }

    /**
    Get the metadata storage of the cube.
     */
    val metadataStorage: CubeMetadataStorage get() = _metadataStorage


    /**
    The metadata of the cube.
     */
    val metadata: Cube get() = _metadata

    /**
    The input row list.
     */
    val inputRowList get() = resourcePool.inputRowList

    /**
    Get the data version of the cube.
     */
    val dataVersion: Long get() = resourcePool.dataVersion

    fun updateDataVersion(dataVersion: Long) {
        resourcePool.dataVersion = dataVersion
    }

    val tidMap: IMutableMapLong2Long get() = resourcePool.tidMap

    val rowCount: Long get() = resourcePool.rowCount

    /**
    Reinitialize the storage with the new metadata.
     */
    fun onMetadataUpdated(newMetadata: Cube) {
        require(newMetadata.name == _metadata.name)
        // The new pool and storage are built before the metadata is set and the old pool is
        // closed, so a throwing constructor leaves the current metadata and pool in use. The shared
        // change version manager is bumped after the close and before the swap.
        val newResourcePool = CubeResourcePool(newMetadata, DefaultByteBufferProvider(this.path), _changeVersionManager, this.healthReports)
        val newMetadataStorage = CubeMetadataStorage(newResourcePool, this.path)
        _metadata = newMetadata
        _resourcePool.close()
        _changeVersionManager.updateChangeVersion()
        _resourcePool = newResourcePool
        _metadataStorage = newMetadataStorage
    }

    fun clearTidMap() = resourcePool.clearTidMap()

    fun gc(metadataLock: ICubeMetadataLock) = resourcePool.gc(metadataLock, dataLock)

    fun close() {
        // Taken as a write lock, so the pool is not closed while another holder of dataLock is
        // using it.
        dataLock.writeLock.use {
            resourcePool.close()
        }
    }
}
