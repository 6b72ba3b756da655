/*
 * Opens and holds the memory-mapped stores of one cube through a single byte-buffer provider: main
 * unzipped and zipped key and data containers, index, bucket and entity containers, a long-keyed
 * map, per-measure containers, row-validity stores and named bitmap containers under deletedData.
 * The companion create first brings control.dat up to CURRENT_VERSION. The constructor then reads
 * the head of control.dat, whose field groups back the cube metadata, the version records and the
 * long map's bucket and entry layout. Measure and bitmap containers are cached in concurrent maps
 * and built on first request, and the row-validity stores are built on first access. close runs
 * gcAll, flushes the long map and then closes the provider.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.IArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.LargeSegmentMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.OffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.DSVersionMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.DataVersionMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.longDictionary.MutableListLongEntry
import kd.bos.olapServer2.memoryMappedFiles.longDictionary.MutableMapLong
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.canUpdateBitmap.MutableFixedCapacityUUIDMap
import kd.bos.olapServer2.memoryMappedFiles.uuidDictionary.MutableListUUIDEntry
import kd.bos.olapServer2.memoryMappedFiles.uuidDictionary.MutableMapUUID
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.tools.Res

/**
 * dimensionCount sizes only the two unzipped main containers; the instance takes over
 * bufferProvider and closes it in close().
 */
class CubeBigContainerResource(
    val bufferProvider: IByteBufferProvider,
    val dimensionCount: Int
) : Closeable {
    /**
     * Factory for the fixed container set and the measure containers, built on the same provider
     * this resource later closes.
     */
    private val _storage: CubeBigContainerStorage = CubeBigContainerStorage(bufferProvider)

    val mainUnzipKeyContainer: IMutableFullSegmentContainer = _storage.createMainUnzipKeyContainer(dimensionCount)
    val mainUnzipDataContainer: IMutableFixedSegmentContainer = _storage.createMainUnzipDataContainer(dimensionCount)
    val mainZipKeyContainer: IMutableFixedSegmentSequenceContainer = _storage.createMainZipKeyContainer()
    val mainZipDataContainer: IMutableUnFixedSegmentContainer = _storage.createMainZipDataContainer()
    val indexKeyContainer: IMutableFixedSegmentSequenceContainer = _storage.createIndexKeyContainer()
    val indexDataContainer: IMutableUnFixedSegmentContainer = _storage.createIndexDataContainer()
    val bucketsContainer: IMutableFullSegmentContainer = _storage.createBucketsContainer()
    val entitiesContainer: IMutableFullSegmentContainer = _storage.createEntitiesContainer()
    /**
     * Declared above init, and property initializers run in declaration order, so this container
     * is already built when init passes it to createLongMap. The long map's bucket array and entry
     * list both live in it.
     */
    private val _longMapContainer =
        MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "longEntry", "map")

    /**
     * Mapped head of control.dat, shared by the metadata objects below; each one reads its own
     * field group of cubeControlItems.
     */
    val controlHeadBuffer: IByteBuffer
    val cubeMainMetadata: CubeMainMetadata
    val mainUnzipKeyMetadata: LargeSegmentMetadata
    val longMap: MetadataDataEntryLongMap
    val dsVersionMetadata: DSVersionMetadata
    val dataVersionMetadata: DataVersionMetadata

    init {
        // When create() is the entry point, update() has already brought this file to
        // CURRENT_VERSION before it is opened here.
        val byteResource = bufferProvider.create(Paths.get("control.dat").toString(), false)
        controlHeadBuffer = byteResource.open(CubeMainMetadata.cubeControlItems)
        cubeMainMetadata = CubeMainMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.mainFields)
        val bucketMetadata = ArrayMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataBucketFields)
        val bucketByteOffsetMetadata = OffsetMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataBucketByteOffsetField)
        val entryMetadata = ListMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataEntryFields)
        val entryByteOffsetMetadata = OffsetMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataEntryByteOffsetField)
        // Sizes and byte offsets of the bucket array and entry list are read from the control
        // head, while their contents sit in _longMapContainer.
        longMap = createLongMap(_longMapContainer, bucketMetadata, bucketByteOffsetMetadata, entryMetadata, entryByteOffsetMetadata)
        mainUnzipKeyMetadata = LargeSegmentMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.unzipSegmentIndexesListMetadataField)
        dsVersionMetadata = DSVersionMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.dsVersionFields)
        dataVersionMetadata = DataVersionMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.dataVersionFields)
    }

    /**
     * One Lazy per measure UUID, shared by all four getters. getOrPut on a ConcurrentMap may
     * evaluate its default more than once under contention, but only the Lazy stored by
     * putIfAbsent is ever evaluated, so the storage factory runs once per UUID.
     */
    private val _measureMap = ConcurrentHashMap<UUID, Lazy<MeasureSource>>()

    /**
     * True once any getter has been called for the UUID, whichever container kind it created.
     */
    fun isExistMeasureContainerCache(uuid: UUID) =
        _measureMap.containsKey(uuid)

    /**
     * The first getter called for a UUID decides its container kind. Example:
     * getStandardMeasureContainer(u) followed by getSparseMeasureContainer(u) returns the standard
     * container both times.
     */
    fun getStandardMeasureContainer(uuid: UUID): MeasureSource {
        return _measureMap.getOrPut(uuid) {
            lazy {
                _storage.createStandardMeasureContainer(uuid)
            }
        }.value
    }

    fun getNotHeapMeasureContainer(uuid: UUID): MeasureSource {
        return _measureMap.getOrPut(uuid) {
            lazy {
                _storage.createNotHeapMeasureContainer(uuid)
            }
        }.value
    }

    /**
     * Follows the same caching rule; only a first call for the UUID creates a sparse off-heap
     * container.
     */
    fun getSparseNotHeapMeasureContainer(uuid: UUID): MeasureSource {
        return _measureMap.getOrPut(uuid) {
            lazy {
                _storage.createSparseNotHeapMeasureContainer(uuid)
            }
        }.value
    }
    fun getSparseMeasureContainer(uuid: UUID): MeasureSource {
        return _measureMap.getOrPut(uuid) {
            lazy {
                _storage.createSparseMeasureContainer(uuid)
            }
        }.value
    }

    /**
     * Built on first access: maps rowValid.key with the fixedCapacityUUIDMap head layout and wraps
     * that buffer with the same layout.
     */
    val rowValidBitmapMetadata: MutableFixedCapacityUUIDMap by lazy {
        val rowValidBitmapByteResource = bufferProvider.create(Paths.get("rowValid.key").toString(), false)
        val rowValidBitmapBuffer = rowValidBitmapByteResource.open(MutableFixedCapacityUUIDMap.fixedCapacityUUIDMap)
        MutableFixedCapacityUUIDMap(rowValidBitmapBuffer,MutableFixedCapacityUUIDMap.fixedCapacityUUIDMap)
    }

    /**
     * Built on first access from the rowValid/key name, with the same head layout as
     * rowValidBitmapMetadata.
     */
    val rowValidKeyContainer: IMutableFixedSegmentSequenceContainer by lazy {
        MutableBigFixedSegmentSequenceContainer.createContainer(
            bufferProvider,
            "",
            "rowValid",
            "key",
            MutableFixedCapacityUUIDMap.fixedCapacityUUIDMap
        )
    }

    /**
     * Built on first access, with a page byte size of 2048.
     */
    val rowValidDataContainer: IMutableFixedSegmentContainer by lazy {
        MutableBigFixedSegmentContainer.createByPageByteSize(
            bufferProvider,
            "",
            "rowValid",
            "dat",
            2048
        )
    }

    /**
     * Bitmap containers cached by name. Constructing one only checks whether its key file exists,
     * so a duplicate built by a racing getOrPut is cheap to discard.
     */
    private val _singleBitmapMap = ConcurrentHashMap<String, SingleBitmapContainer>()
    fun getOrCreateSingleBitmapContainer(name: String): SingleBitmapContainer{
        return _singleBitmapMap.getOrPut(name) {
            SingleBitmapContainer(name, bufferProvider)
        }
    }

    /**
     * Any container already at newName is deleted first, files included. The old name must be
     * cached, or require throws IllegalArgumentException. After the files are renamed the old
     * entry is dropped and nothing is cached under newName, so the next getOrCreate builds a new
     * instance for it.
     */
    fun renameSingleBitmapContainer(oldName: String, newName: String){
        deleteSingleBitmapContainer(newName)
        val oldContainer = _singleBitmapMap[oldName]
        require(oldContainer != null)
        oldContainer.rename(newName)
        _singleBitmapMap.remove(oldName)
    }

    /**
     * Deletes the files even when the name is not cached, by building a throwaway container only
     * to reach delete().
     */
    fun deleteSingleBitmapContainer(name: String){
        val container =  _singleBitmapMap.remove(name)
        if(container !=null)
        {
            container.delete()
        }
        else
        {
            SingleBitmapContainer(name, bufferProvider).delete()
        }
    }

    /**
     * Files of one named bitmap live in the deletedData folder: a key file holding list metadata,
     * and a dat data container.
     */
    class SingleBitmapContainer(private val name: String, private val bufferProvider: IByteBufferProvider){

        /**
         * Volatile because it is written by init and by the first run of _creator, and read
         * through isExist, possibly from other threads.
         */
        @Volatile
        private var _isExist = false

        val isExist get() = _isExist

        /**
         * Runs once, on the first read of metadata, byteResource or data. It marks the container
         * as existing, creates the folder through the provider, opens the key file and the data
         * container, and returns them together as a Triple.
         */
        private val _creator by lazy {
            _isExist = true
            bufferProvider.createFolder("deletedData")
            val keyFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"key")).toString()
            val byteResource = bufferProvider.create(keyFilePath, false)
            val headItems = ListMetadata.ListHeadFieldCollection(HeadFieldCollectionBuilder.build("Acme Lumen OLAP bitmap"))
            val headBuffer = byteResource.open(headItems)
            val metadata = ListMetadata(headBuffer, headItems)
            val data = MutableBigUnFixedSegmentContainer.createIndexDataContainer(bufferProvider, "deletedData", name, "dat")
            Triple(metadata, byteResource, data)
        }

        val metadata: IListMetadata get() =_creator.first

        val byteResource: IByteBufferResource get() =_creator.second

        val data: IMutableUnFixedSegmentContainer get() =_creator.third

        /**
         * Reflects files already on disk, so isExist is true before any access when the key file
         * exists.
         */
        init {
            val keyFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"key")).toString()
            _isExist = bufferProvider.exist(keyFilePath)
        }

        /**
         * Key file first: if it is still there after deletion, IllegalArgumentException is thrown
         * and the dat file is left untouched. The same check then runs for the dat file.
         */
        fun delete(){
            val keyFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"key")).toString()
            bufferProvider.delete(keyFilePath)
            //删除相对的key和data文件
            if(bufferProvider.exist(keyFilePath)){
                throw IllegalArgumentException("error,delete ${keyFilePath} failed")
            }
            val dataFilePath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"dat")).toString()
            bufferProvider.delete(dataFilePath)
            if(bufferProvider.exist(dataFilePath)){
                throw IllegalArgumentException("error,delete ${dataFilePath} failed")
            }
        }

        /**
         * The key rename must succeed or an exception is thrown. The dat file is renamed only when
         * it exists, so a bitmap that has a key file but no data is still renamed.
         */
        fun rename(newName: String){
            val keyFileOldPath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"key")).toString()
            val keyFileNewPath = FilePrefixAndExtensionTypes.jointToFileName(newName,"key")
            val isKeyRename = bufferProvider.rename(keyFileOldPath, keyFileNewPath)
            if(!isKeyRename){
                throw IllegalArgumentException("error,rename ${name} to ${newName} failed")
            }
            val dataFileOldPath = Paths.get("deletedData", FilePrefixAndExtensionTypes.jointToFileName(name,"dat")).toString()
            if(bufferProvider.exist(dataFileOldPath)){
                //如果旧数据文件存在，尝试重命名
                val dataFileNewPath = FilePrefixAndExtensionTypes.jointToFileName(newName,"dat")
                val isDataRename = bufferProvider.rename(dataFileOldPath, dataFileNewPath)
                if(!isDataRename){
                    throw IllegalArgumentException("error,rename from ${name} to ${newName} failed")
                }
            }
        }
    }

    /**
     * The isInitialized check keeps gc from creating containers through .value.
     */
    fun gcForWriter1() {
        // only measure containers that have already been created
        _measureMap.values.forEach { if(it.isInitialized()){it.value.heapContainer.gc()} }
    }
    fun gcForWriter2(){
        mainUnzipDataContainer.gc()
    }

    /**
     * Covers the long map's container and both key-sequence containers.
     */
    fun gcForZip() {
        _longMapContainer.gc()
        mainZipKeyContainer.gc()
        indexKeyContainer.gc()
    }

    fun gcAll() {
        gcForWriter1()
        gcForWriter2()
        gcForZip()
    }

    /**
     * gcAll and the long-map flush both run before the provider closes, because the collected
     * containers and the long map were built on that provider.
     */
    override fun close() {
        gcAll()
        longMap.flush()
        bufferProvider.close()
    }

    companion object {
        /**
         * Version that update() drives control.dat to before the constructor opens it.
         */
        const val CURRENT_VERSION = 1L

        /**
         * update must run first so the constructor opens control.dat already at CURRENT_VERSION; a
         * cube without control.dat passes straight through.
         */
        fun create(bufferProvider: IByteBufferProvider, cube: Cube, healthReports: HealthReportContainer): CubeBigContainerResource {
            update(bufferProvider, cube, healthReports)
            return CubeBigContainerResource(bufferProvider, cube.dimensions.count)
        }

        /**
         * Without control.dat, a leftover control.dat_old makes it throw
         * versionUpgradeException_1, and otherwise there is nothing to upgrade. With control.dat,
         * the head is reread after each step: version 0 runs Version0ToVersion1DataUpgrade and
         * loops, the loop ends once the reread version equals CURRENT_VERSION, and any other
         * version throws.
         */
        private fun update(bufferProvider: IByteBufferProvider, cube: Cube, healthReports: HealthReportContainer) {
            val path = Paths.get("control.dat").toString()
            if (!bufferProvider.exist(path)) {
                val oldControlMetadata = Paths.get("control.dat_old").toString()
                if (bufferProvider.exist(oldControlMetadata)) {
                    throw RuntimeException(Res.versionUpgradeException_1)
                }
                return
            }

            var cubeMainMetadata = createCubeMainMetadata(bufferProvider, path)
            while (cubeMainMetadata.version != CURRENT_VERSION) {
                when {
                    cubeMainMetadata.version == 0L -> {
                        Version0ToVersion1DataUpgrade(bufferProvider, cube, cubeMainMetadata, healthReports).upgrade()
                        cubeMainMetadata = createCubeMainMetadata(bufferProvider, path)
                    }
                    else -> throw Res.getRuntimeException(Res.abstractMetadataException_2, cubeMainMetadata.version, CURRENT_VERSION)
                }
            }
        }

        /**
         * Opens a new head view on each call, so a version written by an upgrade step is read
         * again.
         */
        private fun createCubeMainMetadata(bufferProvider: IByteBufferProvider, path: String)
                : CubeMainMetadata {
            val byteResource = bufferProvider.create(path, false)
            val controlHeadBuffer = byteResource.open(CubeMainMetadata.cubeControlItems)
            val cubeMainMetadata = CubeMainMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.mainFields)
            return cubeMainMetadata
        }
        /**
         * Same layout as createLongMap, with a bucket array and an entry list in one container at
         * offsets from the control head, but with UUID entries and metadata built here from
         * controlHeadBuffer.
         */
        fun createUUIDMap(uuidMapContainer: MutableBigFixedSegmentSequenceContainer,controlHeadBuffer: IByteBuffer): MetadataDataEntryMap {
            val bucketMetadata = ArrayMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataBucketFields)
            val bucketByteOffsetMetadata = OffsetMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataBucketByteOffsetField)
            val bucketRes = ContainerByteBufferResource(uuidMapContainer, bucketByteOffsetMetadata)
            val bucket = MutableArrayLong(bucketMetadata, bucketRes)

            val entryMetadata = ListMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataEntryFields)
            val entryByteOffsetMetadata = OffsetMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.metadataEntryByteOffsetField)
            val entryRes = ContainerByteBufferResource(uuidMapContainer, entryByteOffsetMetadata)
            val entry = MutableListUUIDEntry(entryMetadata, entryRes)

            return  MetadataDataEntryMap(MutableMapUUID(bucket, entry))
        }
        /**
         * Bucket and entry share longMapContainer; each ContainerByteBufferResource places its
         * part at the offset its OffsetMetadata records.
         */
        fun createLongMap(longMapContainer: MutableBigFixedSegmentSequenceContainer, bucketMetadata :IArrayMetadata, bucketByteOffsetMetadata:IOffsetMetadata, entryMetadata :IListMetadata, entryByteOffsetMetadata :IOffsetMetadata): MetadataDataEntryLongMap {
            val bucketRes = ContainerByteBufferResource(longMapContainer, bucketByteOffsetMetadata)
            val bucket = MutableArrayLong(bucketMetadata, bucketRes)

            val entryRes = ContainerByteBufferResource(longMapContainer, entryByteOffsetMetadata)
            val entry = MutableListLongEntry(entryMetadata, entryRes)

            return  MetadataDataEntryLongMap(MutableMapLong(bucket, entry))
        }
    }
}
