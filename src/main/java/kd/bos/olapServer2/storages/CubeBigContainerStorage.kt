/*
 * Creates the memory-mapped containers that hold a cube's data, all through one buffer provider.
 * The root folder is created on construction. Each factory method then gets a container from a
 * container class, naming it by a relative folder, a group name and a file name. These cover
 * unzipped and zipped main keys and data, index keys and data, buckets and entities. Measure
 * containers live in a folder named by the measure's UUID, and each variant returns a
 * MeasureSource made of an index container, a heap container and an optional sparse index
 * container.
 */
package kd.bos.olapServer2.storages

import java.util.UUID

import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.NullHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer

internal class CubeBigContainerStorage(private val bufferProvider: IByteBufferProvider) {
    /**
     * Runs once per instance, so the root folder exists before any factory method below places
     * containers in it.
     */
    init {
        bufferProvider.createFolder("")
    }

    /**
     * The dimension count is part of the file name, so 3 gives key3, and unzipped main keys for
     * different dimension counts go to separate files.
     */
    fun createMainUnzipKeyContainer(dimensionCount: Int): IMutableFullSegmentContainer {
        return MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "mainUnzip", "key$dimensionCount")
    }

    /**
     * Uses the same naming with a dat prefix, so 3 gives dat3; the dimension count is also passed
     * on to the container factory.
     */
    fun createMainUnzipDataContainer(dimensionCount: Int): IMutableFixedSegmentContainer {
        return MutableBigFixedSegmentContainer.createByDimensionCount(bufferProvider, "", "mainUnzip", "dat$dimensionCount", dimensionCount)
    }

    fun createMainZipKeyContainer(): IMutableFixedSegmentSequenceContainer {
        return MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "main", "keyV2")
    }

    fun createMainZipDataContainer(): IMutableUnFixedSegmentContainer {
        return MutableBigUnFixedSegmentContainer.createMainZipDataContainer(bufferProvider, "", "main", "dat")
    }

    /**
     * Unlike the zipped main key container, the index key container passes
     * FixedMetadata.minSegmentInfoHeadItems to the factory.
     */
    fun createIndexKeyContainer(): IMutableFixedSegmentSequenceContainer {
        return MutableBigFixedSegmentSequenceContainer.createContainer(bufferProvider, "", "index", "key", FixedMetadata.minSegmentInfoHeadItems)
    }

    fun createIndexDataContainer(): IMutableUnFixedSegmentContainer {
        return MutableBigUnFixedSegmentContainer.createIndexDataContainer(bufferProvider, "", "index", "dat")
    }

    fun createBucketsContainer(): IMutableFullSegmentContainer {
        return MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "buckets", "dat")
    }

    fun createEntitiesContainer(): IMutableFullSegmentContainer {
        return MutableBigFullSegmentContainer.createContainer(bufferProvider, "", "entities", "dat")
    }

    /**
     * The UUID's string form becomes the measure's relative folder, so measures with different
     * UUIDs get different folders.
     */
    fun createStandardMeasureContainer(uuid: UUID): MeasureSource {
        val measureRelativePath = uuid.toString()
        return createStandardMeasureContainer(measureRelativePath)
    }

    /**
     * 创建单度量的文件夹及其索引、数据容器。
     */
    private fun createStandardMeasureContainer(measureRelativePath: String): MeasureSource {
        // The folder is created before either container is created inside it.
        bufferProvider.createFolder(measureRelativePath)
        val indexContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, measureRelativePath, "measure", "key")
        val heapContainer = MutableBigHeapByteContainer.createContainer(bufferProvider, measureRelativePath, "measure", "dat", false, false)
        return MeasureSource(indexContainer, heapContainer, null)
    }

    /**
     * 创建Sparse度量的索引容器
     */
    private fun createSparseMeasureIndexContainer(uuid: UUID): IMutableFullSegmentContainer {
        // Creates no folder itself; both callers first create it through the standard or not-heap
        // method.
        val measureRelativePath = uuid.toString()
        return MutableBigFullSegmentContainer.createContainer(bufferProvider, measureRelativePath, "index", "key")
    }

    /**
     * 为标准度量容器添加Sparse索引容器
     */
    fun createSparseMeasureContainer(uuid: UUID): MeasureSource {
        // Builds the standard pair first, which also creates the measure folder, then adds an
        // index/key container in that same folder.
        val standardMeasureSource = createStandardMeasureContainer(uuid)
        return MeasureSource(standardMeasureSource.indexContainer, standardMeasureSource.heapContainer, createSparseMeasureIndexContainer(uuid))
    }

    /**
     * Uses the same folder and index container as the standard measure, but NullHeapByteContainer
     * takes the place of a heap container.
     */
    fun createNotHeapMeasureContainer(uuid: UUID): MeasureSource {
        val measureRelativePath = uuid.toString()
        bufferProvider.createFolder(measureRelativePath)
        val indexContainer = MutableBigFullSegmentContainer.createContainer(bufferProvider, measureRelativePath, "measure", "key")
        return MeasureSource(indexContainer, NullHeapByteContainer, null)
    }

    fun createSparseNotHeapMeasureContainer(uuid: UUID): MeasureSource {
        val standardMeasureSource = createNotHeapMeasureContainer(uuid)
        // Reuses the not-heap index container and null heap container and adds the index/key
        // container in the UUID folder.
        return MeasureSource(standardMeasureSource.indexContainer, standardMeasureSource.heapContainer, createSparseMeasureIndexContainer(uuid))
    }
}
