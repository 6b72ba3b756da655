/*
 * Migrates a cube's storage from version 0 to version 1. It copies control.dat to a temporary file
 * and re-keys the UUID-keyed metadata map into a long-keyed map. It then rewrites each dimension's
 * main-key segment info into the V2 layout with a per-segment min and max, and flags bitmap
 * segments that hold non-simple members. Finally it stores the long map's metadata in the
 * temporary header, swaps the control file and deletes the old map and key files. Steps must run
 * in that order, because each one reads entries the previous step wrote into the long map.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.ArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.IListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ListMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ContainerByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.OffsetMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.CubeMainMetadata
import kd.bos.olapServer2.memoryMappedFiles.minBitmapV4.MutableListUnBitmapSegmentInfo
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.ImmutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MinImmutableListByteOffset
import kd.bos.olapServer2.memoryMappedFiles.minListIntV3.MutableListMainDataSegmentInfoV2
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.ImmutableListMinSegment
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.ImmutableRunLengthListInt
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.monitorReports.HealthReport
import kd.bos.olapServer2.monitorReports.HealthReportContainer
import kd.bos.olapServer2.monitorReports.HealthReportLevel
import kd.bos.olapServer2.security.PrivilegeType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
将 version 0 的数据文件升级到 version 1
*/
class Version0ToVersion1DataUpgrade(
    private val bufferProvider: IByteBufferProvider,
    private val cube: Cube,
    private val cubeMainMetadata: CubeMainMetadata,
    private val healthReports: HealthReportContainer
) :
    IDataUpgrade {
    /**
     * All header edits go into control.dat_tmp, so the live control.dat is untouched until
     * replaceControlFile swaps the two; control.dat_old holds the live file during that swap.
     */
    private val controlDat = Paths.get("control.dat").toString()
    private val controlDatTmp = Paths.get("control.dat_tmp").toString()
    private val oldControlDat = Paths.get("control.dat_old").toString()

    //旧版本使用的map容器
    private val uuidMapProvider = BigListFileProvider.create(bufferProvider, "", "objectEntry", "map")
    /**
     * These containers are created when the object is built; the old ones are only read and the
     * new ones are written during the upgrade.
     */
    private val uuidMapContainer =
        MutableBigFixedSegmentSequenceContainer.createContainer(uuidMapProvider)

    //新版本使用的map容器
    private val longMapProvider = BigListFileProvider.create(bufferProvider, "", "longEntry", "map")
    private val longMapContainer =
        MutableBigFixedSegmentSequenceContainer.createContainer(longMapProvider)

    //旧版本使用的主矩阵
    private val mainKeyV1FileProvider = BigListFileProvider.create(bufferProvider, "", "main", "key")
    private val mainKeyV1 = MutableBigFixedSegmentSequenceContainer.createContainer(mainKeyV1FileProvider)

    //新版本使用的主矩阵
    private val mainKeyV2FileProvider =
        BigListFileProvider.create(bufferProvider, "", "main", "keyV2")
    private val mainKeyV2 = MutableBigFixedSegmentSequenceContainer.createContainer(mainKeyV2FileProvider)

    //主矩阵segment 数据
    private val mainDat = MutableBigUnFixedSegmentContainer.createMainZipDataContainer(
        bufferProvider,
        "",
        "main",
        "dat"
    )

    /**
     * Any Throwable from upgradeCore is reported as an Error-level health report before rollback,
     * with a fallback message when the exception has none.
     */
    override fun upgrade() {
        try {
            upgradeCore()
        } catch (ex: Throwable) {
            healthReports.commit(
                HealthReport(
                    source = "Upgrade-${Version0ToVersion1DataUpgrade::class.java.simpleName}",
                    cubeName = cube.name,
                    message = ex.message ?: "upgrade error",
                    healthReportLevel = HealthReportLevel.Error,
                    privilegeType = PrivilegeType.None.code
                )
            )

            //回滚
            bufferProvider.delete(controlDatTmp)
            // Rollback removes only new-format outputs (the temporary header, longEntry map files,
            // keyV2 files); the old uuid map and V1 key files are deleted only at the end of
            // upgradeCore, so they survive a failure earlier in it.
            longMapProvider.files.onEach { f -> bufferProvider.delete(f.name) }
            mainKeyV2FileProvider.files.onEach { f -> bufferProvider.delete(f.name) }

            // Rethrown after rollback so the caller still sees the failure.
            throw ex
        }
    }

    /**
     * The local cubeMainMetadata declared below shadows the constructor field, so the version
     * written near the end lands in the temporary header, not the live one.
     */
    private fun upgradeCore() {
        val uuidMapFiles = uuidMapProvider.files
        // Without old uuid map files there is nothing to migrate, so only the live metadata (the
        // constructor field) is marked as version 1.
        if (uuidMapFiles.isEmpty()) {
            cubeMainMetadata.version = 1
            return
        }

        // overwrite = true replaces any temporary control file already on disk.
        bufferProvider.copy(controlDat, controlDatTmp, overwrite = true)

        val controlHeadBuffer = bufferProvider.create(controlDatTmp, isReadonly = false)
            .open(headFields = CubeMainMetadata.cubeControlItems)
        val cubeMainMetadata = CubeMainMetadata(controlHeadBuffer, CubeMainMetadata.cubeControlItems.mainFields)

        val splitCount = cubeMainMetadata.splitCount

        val uuidMap = CubeBigContainerResource.createUUIDMap(uuidMapContainer, controlHeadBuffer)
        // The long map starts from empty in-memory metadata (length and count 0, offset -1); these
        // holders grow with the map and are copied into the header by updateControlDat4LongMap.
        val bucketMetadata = VirtualArrayMetadata(0)
        val bucketByteOffsetMetadata = VirtualOffsetMetadata(-1L)
        val entryMetadata = VirtualListMetadata(0)
        val entryByteOffsetMetadata = VirtualOffsetMetadata(-1L)
        val longMap = CubeBigContainerResource
            .createLongMap(longMapContainer, bucketMetadata, bucketByteOffsetMetadata, entryMetadata, entryByteOffsetMetadata)

        upgradeUUIDMap(uuidMap, longMap)
        // With splitCount 0 the segment steps are skipped; the long map was already flushed inside
        // upgradeUUIDMap.
        if (splitCount > 0) {
            upgradeMainDataSegmentInfo(longMap)
            upgradeUnBitmapList(longMap, splitCount)
            longMap.flush()
        }
        updateControlDat4LongMap(
            controlHeadBuffer,
            bucketMetadata,
            bucketByteOffsetMetadata,
            entryMetadata,
            entryByteOffsetMetadata
        )

        cubeMainMetadata.version = 1
        // The swap happens only after the temporary header holds both the long map metadata and
        // version 1.
        replaceControlFile(controlDat, controlDatTmp)

        //清理无用文件
        uuidMapFiles.forEach { f -> bufferProvider.delete(f.name) }
        // Old files are removed only after the new control file is in place.
        mainKeyV1FileProvider.files.forEach { f -> bufferProvider.delete(f.name) }
    }

    /**
     * Copies the four in-memory metadata holders of the long map into their fixed fields of the
     * control header, so the reopened cube finds the map's bucket and entry regions.
     */
    private fun updateControlDat4LongMap(
        controlHeadBuffer: IByteBuffer,
        bucketMetadata: VirtualArrayMetadata,
        bucketByteOffsetMetadata: VirtualOffsetMetadata,
        entryMetadata: VirtualListMetadata,
        entryByteOffsetMetadata: VirtualOffsetMetadata
    ) {
        //更新control.dat中longMap的元数据
        ArrayMetadata(
            controlHeadBuffer,
            CubeMainMetadata.cubeControlItems.metadataBucketFields
        ).let {
            it.length = bucketMetadata.length
            it.version = bucketMetadata.version
        }
        OffsetMetadata(
            controlHeadBuffer,
            CubeMainMetadata.cubeControlItems.metadataBucketByteOffsetField
        ).let {
            it.offset = bucketByteOffsetMetadata.offset
        }
        ListMetadata(
            controlHeadBuffer,
            CubeMainMetadata.cubeControlItems.metadataEntryFields
        ).let {
            it.count = entryMetadata.count
            it.version = entryMetadata.version
        }
        OffsetMetadata(
            controlHeadBuffer,
            CubeMainMetadata.cubeControlItems.metadataEntryByteOffsetField
        ).let {
            it.offset = entryByteOffsetMetadata.offset
        }
    }

    /**
     * For each dimension, builds a flag list under indexKeyId marking which 16384-value bitmap
     * segments contain a value at or above START_SIMPLE_MEMBER_POSITION; a dimension with no
     * mainKeyId entry throws RuntimeException.
     */
    private fun upgradeUnBitmapList(
        longMap: MetadataDataEntryLongMap,
        splitCount: Long,
    ) {
        for (dimension in cube.dimensions) {
            // After upgradeMainDataSegmentInfo, this entry points into mainKeyV2, which is why it
            // is read through that container below.
            val (listMetadata, offsetMetadata) = longMap.tryGetMetadata(with(Dimension) { dimension.mainKeyId })
                ?: throw RuntimeException()

            //升级后的主矩阵
            val oldMainKeyFileBuffer = ContainerByteBufferResource(mainKeyV2, offsetMetadata)
            val mainDataSegmentInfo =
                ImmutableListMainDataSegmentInfoV2(listMetadata, oldMainKeyFileBuffer)

            //标记包含非简单成员的segment
            val newMainKeyFileBufferInfo =
                longMap.getOrAddMetadata(with(Dimension) { dimension.indexKeyId })
            // getOrAddMetadata creates the dimension's indexKeyId entry when absent; its list is
            // stored in the same keyV2 container.
            val (newListMetadata, newOffsetMetadata) = newMainKeyFileBufferInfo
            val newMainKeyFileBuffer =
                ContainerByteBufferResource(mainKeyV2, newOffsetMetadata)
            val unBitmapSegmentInfo = MutableListUnBitmapSegmentInfo(newListMetadata, newMainKeyFileBuffer)

            val listInt = ImmutableRunLengthListInt(mainDataSegmentInfo, mainDat.immutableObject, splitCount)
            // Holds one bitmap segment of 16384 values.
            val values = IntArray(16384)
            for (index in 0 until mainDataSegmentInfo.count) {
                val segmentMaxValue = mainDataSegmentInfo.getSegmentMaxValue(index)
                // A main segment whose max is below the threshold cannot contain a flagged bitmap
                // segment, so all four are skipped.
                if (segmentMaxValue < MemberCollection.START_SIMPLE_MEMBER_POSITION) {
                    continue
                }

                //每个主数据segment对应4个bitmap segment
                val segmentIndexStart = index * 4
                for (segmentIndex in segmentIndexStart until segmentIndexStart + 4) {
                    val start = segmentIndex * 16384L
                    listInt.batchGet(start, start + 16383, values)
                    // One value reaching the threshold is enough to flag the whole bitmap segment.
                    val maxValue = values.max()
                    if (maxValue >= MemberCollection.START_SIMPLE_MEMBER_POSITION) {
                        unBitmapSegmentInfo[segmentIndex] = true
                    }
                }
            }

            // Flushed per dimension, after all its segments are checked.
            unBitmapSegmentInfo.flush()
        }
    }

    /**
     * Renames the live file aside, moves the temporary file into place, and tries to restore the
     * live file if the second rename fails; the old copy is deleted only after both renames
     * succeed.
     */
    private fun replaceControlFile(path: String, target: String) {
        if (!bufferProvider.rename(path, oldControlDat)) {
            throw IllegalArgumentException("rename $path to $oldControlDat error")
        }
        if (!bufferProvider.rename(target, path)) {
            bufferProvider.rename(oldControlDat, path)
            throw IllegalArgumentException("rename $target to $path error")
        }

        bufferProvider.delete(oldControlDat)
    }

    /**
     * Re-keys each dimension entry by its mainKeyId and each member entry by its indexKeyId,
     * reusing the same list and offset metadata; require throws when addMetadata returns false.
     */
    private fun upgradeUUIDMap(uuidMap: MetadataDataEntryMap, longMap: MetadataDataEntryLongMap) {
        cube.dimensions.forEach { dim ->
            uuidMap.tryGetMetadata(dim.globalID)?.run {
                require(longMap.addMetadata(with(Dimension) { dim.mainKeyId }, this))
            }

            dim.members.forEach { m ->
                uuidMap.tryGetMetadata(m.globalID)?.run {
                    require(longMap.addMetadata(with(Member) { m.indexKeyId }, this))
                }
            }
        }

        longMap.flush()
    }

    /**
     * Builds one task per dimension and runs them concurrently; runBlocking returns only after
     * every launched task finishes, and a failure in one cancels the rest and propagates to
     * upgrade.
     */
    private fun upgradeMainDataSegmentInfo(longMap: MetadataDataEntryLongMap) {
        val taskList = mutableListOf<MainDataSegmentInfoUpgradeTask>()

        for (dimension in cube.dimensions) {
            val (listMetadata, offsetMetadata) = longMap.tryGetMetadata(with(Dimension) { dimension.mainKeyId })
                ?: throw RuntimeException()

            //旧版本主矩阵
            val oldMainKeyFileBuffer = ContainerByteBufferResource(mainKeyV1, offsetMetadata)
            // The V1 list holds one byte offset into main.dat per main data segment.
            val oldMainDataSegmentInfo = MinImmutableListByteOffset(listMetadata, oldMainKeyFileBuffer)

            //新版本主矩阵 - dataSegmentInfo结构调整
            val newListMetadata = VirtualListMetadata(0)
            val newOffsetMetadata = VirtualOffsetMetadata(-1L)
            val newMainKeyFileBuffer =
                ContainerByteBufferResource(mainKeyV2, newOffsetMetadata)
            val newMainDataSegmentInfo =
                MutableListMainDataSegmentInfoV2(newListMetadata, newMainKeyFileBuffer)
            newMainDataSegmentInfo.resize(oldMainDataSegmentInfo.count)

            // Each task gets its own ImmutableListMinSegment, because switchSegment changes its
            // cached segment and offset.
            val minSegmentList = ImmutableListMinSegment(mainDat.immutableObject)
            taskList.add(
                MainDataSegmentInfoUpgradeTask(
                    listMetadata, offsetMetadata, oldMainDataSegmentInfo,
                    newListMetadata, newOffsetMetadata, newMainDataSegmentInfo,
                    minSegmentList
                )
            )
        }

        runBlocking {
            taskList.forEach {
                //异步执行
                launch(Dispatchers.Default) {
                    it.run()
                }
            }
        }
    }

    /**
     * Converts one dimension's V1 offset list into V2 entries carrying max, min and offset, then
     * repoints the shared long map metadata at the new list.
     */
    private class MainDataSegmentInfoUpgradeTask(
        private val oldListMetadata: IListMetadata,
        private val oldOffsetMetadata: IOffsetMetadata,
        private val oldMainDataSegment: MinImmutableListByteOffset,
        private val newListMetadata: IListMetadata,
        private val newOffsetMetadata: IOffsetMetadata,
        private val newMainDataSegment: MutableListMainDataSegmentInfoV2,
        private val minSegmentList: ImmutableListMinSegment
    ) {
        fun run() {
            // One main data segment decodes to 65536 ints.
            val values = IntArray(65536)
            for (index in 0 until oldMainDataSegment.count) {
                val offset = oldMainDataSegment.get(index)

                //update min segment
                if (minSegmentList._lastOffset != offset) {
                    minSegmentList.switchSegment(offset)
                }

                val segment = minSegmentList._lastMinSegment
                segment.batchGet(0, 65535, values, 0)

                val (min, max) = minAndMax(values)
                // MainDataSegmentInfoV2 takes max before min.
                newMainDataSegment[index] = MainDataSegmentInfoV2(max, min, offset)
            }

            newMainDataSegment.flush()

            // oldListMetadata and oldOffsetMetadata are the objects returned by the long map, so
            // these writes redirect the mainKeyId entry to the V2 list that upgradeUnBitmapList
            // reads.
            oldListMetadata.count = newListMetadata.count
            oldOffsetMetadata.offset = newOffsetMetadata.offset
        }

        /**
         * Single pass from the first element; e.g. [5, 2, 9] gives min 2 and max 9. The array must
         * not be empty.
         */
        private fun minAndMax(values: IntArray): Pair<Int, Int> {
            var max = values[0]
            var min = values[0]
            for (x in 1..values.lastIndex) {
                if (max < values[x]) {
                    max = values[x]
                }
                if (min > values[x]) {
                    min = values[x]
                }
            }

            return Pair(min, max)
        }
    }
}
