/*
 * Holds the per-cube storage objects, builds each one on first use and frees them together in
 * close. The shared container resource is created first and backs the data storage, the input row
 * lists and the row, split and version counters, so reading any of those properties creates it.
 * The row list properties and gc do nothing or throw once the pool is closed. close marks the pool
 * closed before it frees the tid map, the zip task executor and the shared resource.
 * tryReleaseResource can drop the zip input row list, and the next access then builds a new one.
 */
package kd.bos.olapServer2.storages

import java.nio.channels.ClosedChannelException

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.memoryMappedFiles.MutableRecyclableMapLong2Long
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.events.MetadataEvent
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.storages.gc.RuntimeZipTaskExecutor
import kd.bos.olapServer2.storages.gc.ZipInputRowList

class CubeResourcePool(
    val cube: Cube,
    val bufferProvider: IByteBufferProvider,
    private val changeVersionManager: ChangeVersionManager,
    private val healthReports: HealthReportContainer
) {
    // todo 单例
    val dataStorage: CubeDataStorage
        get() {
            // Double-checked creation: the volatile field is first read without locking, and only
            // when it is empty is it read again under the monitor, so concurrent first calls build
            // a single CubeDataStorage. Building it also forces creation of sharedResource.
            var result = _dataStorage
            if (result == null) {
                synchronized(this) {
                    result = _dataStorage
                    if (result == null) {
                        result = CubeDataStorage(cube, sharedResource)
                        _dataStorage = result
                    }
                }
            }
            return result!!
        }

    val sharedResource: CubeBigContainerResource
        get() {
                        // Same double-checked pattern as dataStorage. The monitor is reentrant, so
                        // a call from inside dataStorage's synchronized block does not block.
                        var result = _sharedResource
            if (result == null) {
                synchronized(this) {
                    result = _sharedResource
                    if (result == null) {
                        result = CubeBigContainerResource.create(bufferProvider, cube, healthReports)
                        _sharedResource = result
                    }
                }
            }
            return result!!
        }

    val tidMap: IMutableMapLong2Long
        get() = _tidMap.value

    fun clearTidMap() {
        // Checking isInitialized keeps a clear call from allocating a map that was never used.
        if (_tidMap.isInitialized()) {
            _tidMap.value.clear()
        }
    }

    val inputRowList: InputRowList
        get() {
            checkServiceStatus()
            val splitCount = this.splitCount
            var result = _inputRowList
            // The list is rebuilt whenever its split count differs from the current one. For
            // example, after splitCount moves from 3 to 4, the next read returns a new list.
            if (result == null || result.splitCount != splitCount) {
                // todo 单例
                result = this.dataStorage.createInputRowList(changeVersionManager, sharedResource.cubeMainMetadata, sharedResource.dataVersionMetadata)
                _inputRowList = result
            }
            return result!!
        }


    private fun checkServiceStatus() {
        if (_isClosed)
            // Callers of the row list properties get ClosedChannelException once close has run.
            throw ClosedChannelException()
    }

    val zipInputRowList: ZipInputRowList
        get() {
            checkServiceStatus()
            var result = _zipInputRowList
            if (result == null) {
                result = ZipInputRowList(cube, dataStorage)
                _zipInputRowList = result
            }
            return result!!
        }

    var rowCount: Long
        get() = sharedResource.cubeMainMetadata.rowCount
        set(value) {
            sharedResource.cubeMainMetadata.rowCount = value
        }
    var splitCount: Long
        get() = sharedResource.cubeMainMetadata.splitCount
        set(value) {
            sharedResource.cubeMainMetadata.splitCount = value
        }

    var dsVersion: Long
        get() {
            return sharedResource.dsVersionMetadata.dsVersion
        }
        set(value) {
            sharedResource.dsVersionMetadata.dsVersion = value
        }
    var dataVersion: Long
        get() {
            return sharedResource.dataVersionMetadata.dataVersion
        }
        set(value) {
            sharedResource.dataVersionMetadata.dataVersion = value
        }


    @Volatile
    private var _sharedResource: CubeBigContainerResource? = null
    @Volatile
    private var _dataStorage: CubeDataStorage? = null
    val zipTaskExecutor = RuntimeZipTaskExecutor()
    private var _inputRowList: InputRowList? = null
    private val _tidMap = lazy { MutableRecyclableMapLong2Long(bufferProvider) }
    private var _zipInputRowList: ZipInputRowList? = null
    @Volatile
    private var _isClosed: Boolean = false
    fun bind(event: MetadataEvent) {
        // A new binding is made for every event; nothing about it is kept in the pool.
        val binding = CubeMetadataBinding(this)
        binding.bind(event)
    }

    fun gc(metadataLock: ICubeMetadataLock, dataLock: ICubeDataLock) {
        // The unlocked check skips the work cheaply. The closed flag is checked again under the
        // monitor because close may have run in between. close takes the same monitor, so it
        // cannot free resources while checkLastTask runs.
        if (_inputRowList != null && !_isClosed) {
            synchronized(this) {
                if (!_isClosed) {
                    zipTaskExecutor.checkLastTask(healthReports, this, metadataLock, dataLock)
                }
            }
        }
    }


    fun tryReleaseResource() {
        if (_zipInputRowList != null) {
            // Example: rowCount 100000 and splitCount 50000 leave 50000 rows, which is under
            // 65536, so the list is dropped and zipInputRowList builds a new one on its next read.
            if (rowCount - splitCount < 65536) {
                _zipInputRowList = null
            }
        }
    }

    fun close() {

        // Fast exit without locking; the flag is checked again under the monitor so that
        // concurrent calls close only once.
        if (_isClosed)
            return

        synchronized(this) {
            if (!_isClosed) {
                // The flag is set before anything is freed, so checkServiceStatus and gc turn away
                // new work during teardown.
                _isClosed = true
                if (_tidMap.isInitialized()) {
                    _tidMap.value.delete()
                }
                zipTaskExecutor.close()
                // The ?. call closes the shared resource only if it was ever created.
                _sharedResource?.close()
            }
        }

    }

}
