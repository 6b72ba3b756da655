/*
 * Keeps a sandbox's pending changes in containers from one buffer provider, in two halves: updated
 * measure values keyed by a long, and added rows keyed by zipped dimension keys together with
 * their measure values. Each create method wires fresh set, list and dictionary views over the
 * same containers and the shared metadata fields, so views built at different times see the same
 * stored data and entry counts. When the cube's metadata changes, updateAddDictZipStructure must
 * run before new added-row views are built, because the keys list encodes rows with a serializer
 * built from the cube held in cube.
 */
package kd.bos.olapServer2.storages.sandboxs

import java.io.Closeable
import java.io.IOException

import kd.bos.olapServer2.collections.IImmutableDictionaryLong
import kd.bos.olapServer2.collections.IImmutableList
import kd.bos.olapServer2.collections.IImmutableListInt
import kd.bos.olapServer2.collections.IMutableDictionaryLong
import kd.bos.olapServer2.collections.IMutableList
import kd.bos.olapServer2.collections.ImmutableDictionaryLong2
import kd.bos.olapServer2.collections.MutableDictionaryLong
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.memoryMappedFiles.ImmutableListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableArrayLong
import kd.bos.olapServer2.memoryMappedFiles.MutableCanSetListLong
import kd.bos.olapServer2.memoryMappedFiles.MutableListEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableListSharedLongEntry
import kd.bos.olapServer2.memoryMappedFiles.MutableSetLong
import kd.bos.olapServer2.memoryMappedFiles.VirtualArrayMetadata
import kd.bos.olapServer2.memoryMappedFiles.VirtualListMetadata
import kd.bos.olapServer2.memoryMappedFiles.ZipIntDimensionKeysList
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodingVersion
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.ImmutableListAny
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableBigHeapByteContainer
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.MutableCanSetListAny
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.DimensionKeysIndexMap

/**
 * cube is replaced only by updateAddDictZipStructure; close closes the buffer provider, so this
 * storage owns it.
 */
class SandboxCubeStorage(
    private var cube: Cube,
    private val bufferProvider: IByteBufferProvider
) : Closeable {

    /**
     * Updated-row containers: buckets and entities back the long key set, while the index and heap
     * containers hold the encoded measure values under the updatedMeasure folder.
     */
    private val _updatedBucketsContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, "", "buckets", "dat"
    )

    private val _updatedEntitiesContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, "", "entities", "dat"
    )

    private val _updatedIndexContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, UPDATED_MEASURE_UUID_STRING, "measure", "key"
    )
    private val _updatedHeapContainer = MutableBigHeapByteContainer.createContainer(
        bufferProvider, UPDATED_MEASURE_UUID_STRING, "measure", "dat",
        true, true
    )

    /**
     * Added-row containers mirror the updated ones, plus this keys container, which holds the
     * zipped dimension keys of each added row.
     */
    private val _addedContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, "", "keys", "dat"
    )

    private val _addedBucketsContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, "", "buckets", "dat"
    )

    private val _addedEntitiesContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, "", "entities", "dat"
    )

    private val _addedIndexContainer = MutableBigFullSegmentContainer.createContainer(
        bufferProvider, ADDED_MEASURE_UUID_STRING, "measure", "key"
    )
    private val _addedHeapContainer = MutableBigHeapByteContainer.createContainer(
        bufferProvider, ADDED_MEASURE_UUID_STRING, "measure", "dat",
        true, true
    )

    /**
     * These metadata objects start at zero entries and are shared by every view made from this
     * storage, so a count grown through one dictionary is seen by views created later; the added
     * keys list and the added entries both use _addedMetadata.
     */
    private val _updatedMetadata = VirtualListMetadata(0)
    private val _updatedBucketsMetadata = VirtualArrayMetadata(0)
    private val _addedMetadata = VirtualListMetadata(0)

    /**
     * Builds a writable dictionary from long key to measure value: the set gives each key a
     * position, and the measure list stores the value at that position through the index into the
     * heap. The index metadata is a new object seeded with the current updated count, e.g. with 5
     * entries already stored the index starts with 5 slots.
     */
    fun createMutableSandboxUpdatedDict(): IMutableDictionaryLong<Any?> {
        val buckets = MutableArrayLong(_updatedBucketsMetadata, _updatedBucketsContainer)
        val entries = MutableListSharedLongEntry(_updatedMetadata, _updatedEntitiesContainer)
        val longSet = MutableSetLong(buckets, entries)
        bufferProvider.createFolder(UPDATED_MEASURE_UUID_STRING)
        val encoding = Encoding(EncodingVersion.V2)
        val listMetadata = VirtualListMetadata(_updatedMetadata.count)
        val index = MutableCanSetListLong(listMetadata, _updatedIndexContainer)
        val measureList = MutableCanSetListAny(index, _updatedHeapContainer, encoding)
        return MutableDictionaryLong(longSet, measureList)
    }

    /**
     * Same wiring as createMutableSandboxUpdatedDict, wrapped in the read-only dictionary type;
     * the index count is a snapshot taken at this call.
     */
    fun createImmutableSandboxUpdatedDict(): IImmutableDictionaryLong<Any?> {
        val buckets = MutableArrayLong(_updatedBucketsMetadata, _updatedBucketsContainer)
        val entries = MutableListSharedLongEntry(_updatedMetadata, _updatedEntitiesContainer)
        val longSet = MutableSetLong(buckets, entries)
        bufferProvider.createFolder(UPDATED_MEASURE_UUID_STRING)
        val encoding = Encoding(EncodingVersion.V2)
        val listMetadata = VirtualListMetadata(_updatedMetadata.count)
        val index = MutableCanSetListLong(listMetadata, _updatedIndexContainer)
        val measureList = MutableCanSetListAny(index, _updatedHeapContainer, encoding)
        return ImmutableDictionaryLong2(longSet, measureList)
    }

    /**
     * Builds the added-row dictionary: DimensionKeysIndexMap maps a row's dimension keys to its
     * position in the zipped keys list, and measureList holds that row's measure values at the
     * same position.
     */
    fun createSandboxAddedDict(): SandboxMutableDictionary4Added {
        val buckets = MutableArrayLong(
            VirtualArrayMetadata(0),
            _addedBucketsContainer
        )
        val entries = MutableListEntry(_addedMetadata, _addedEntitiesContainer)
        val dict = DimensionKeysIndexMap(
            buckets, entries, createKeysList(),
            DefaultEqualityComparer
        )
        bufferProvider.createFolder(ADDED_MEASURE_UUID_STRING)
        val encoding = Encoding(EncodingVersion.V2)
        val listMetadata = VirtualListMetadata(_addedMetadata.count)
        val index = MutableCanSetListLong(listMetadata, _addedIndexContainer)
        val measureList = MutableCanSetListAny(
            index, _addedHeapContainer, encoding
        )
        return SandboxMutableDictionary4Added(dict, measureList)
    }

    /**
     * Each call builds a new list view with a serializer from the current cube, so it picks up a
     * cube swapped in by updateAddDictZipStructure.
     */
    private fun createKeysList(): IMutableList<IDimensionKeys> {
        val keysList = ZipIntDimensionKeysList(
            cube,
            ZipIntArraySerializerBuilder.createSerializer(cube),
            _addedMetadata,
            _addedContainer
        )
        return keysList
    }

    /**
     * Returns whether the stored added keys were re-encoded. The keys list is opened with the old
     * cube's serializer so existing rows are read in their current layout, rewritten for
     * newMetadata, and only then is cube replaced; swapping cube first would decode old rows with
     * the new widths. When no rebuild is needed, cube keeps the old metadata.
     */
    fun updateAddDictZipStructure(newMetadata: Cube): Boolean {
        val needRebuild = checkRebuild(newMetadata)
        if (needRebuild) {
            val keysList = ZipIntDimensionKeysList(
                cube,
                ZipIntArraySerializerBuilder.createSerializer(cube),
                _addedMetadata,
                _addedContainer
            )
            keysList.updateZipStructure(newMetadata)
            cube = newMetadata
        }
        return needRebuild
    }

    // True when a dimension without simple members needs a different bit width in the zipped keys.
    private fun checkRebuild(newMetadata: Cube): Boolean {
        val oldCube = cube
        for ((index, dim) in oldCube.dimensions.withIndex()) {
            val newDim = newMetadata.dimensions[index]
            // Both require calls throw IllegalArgumentException if the dimension at the same
            // position changes its simple-member support or its real simple-member count;
            // newMetadata must have at least as many dimensions as the old cube.
            require(newDim.isSupportSimpleMember == dim.isSupportSimpleMember)
            require(newDim.members.simpleMemberRealCount == dim.members.simpleMemberRealCount)
            // Only dimensions without simple members are compared: if the old next unused position
            // needs 7 bits and the new one needs 8, the stored width no longer fits and the first
            // such dimension makes the check return true.
            if (!dim.isSupportSimpleMember) {
                val oldBitPosition = ZipIntArraySerializerBuilder.getNeedBitCount(
                    dim.members.nextUnusedPosition)
                val newBitPosition = ZipIntArraySerializerBuilder.getNeedBitCount(
                    newMetadata.dimensions[index].members.nextUnusedPosition
                )
                if (oldBitPosition != newBitPosition) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Exposes one dimension's column of the added rows, using the dimension's position as the
     * index into each row's keys.
     */
    fun createSandboxAddedImmutableDimensionList(dimension: Dimension): IImmutableListInt {
        val dimIdx = dimension.position
        return SandBoxAddedDataImmutableListInt(dimIdx, createKeysList())
    }

    fun createSandboxAddedImmutableListMeasure(): IImmutableList<Any> {
        val encoding = Encoding(EncodingVersion.V2)
        // The count is read once here, so rows added after this call are not visible through the
        // returned list.
        val index = ImmutableListLong(_addedMetadata.count, _addedIndexContainer.immutableObject)
        val measureList = ImmutableListAny(
            index, _addedHeapContainer, encoding
        )
        @Suppress("UNCHECKED_CAST")
        return measureList as IImmutableList<Any>
    }

    @Throws(IOException::class)
    override fun close() {
        this.bufferProvider.close()
    }

    /**
     * Read-only column view over the keys list: count follows the keys list live, and batchGet
     * uses the zipped list's batch read for the range when the list is a ZipIntDimensionKeysList,
     * otherwise the interface default.
     */
    private class SandBoxAddedDataImmutableListInt(private val dimIdx: Int,
                                                   private val keysList: IMutableList<IDimensionKeys>
    ) : IImmutableListInt {
        override val count: Long
            get() = keysList.count

        override fun get(index: Long) = keysList[index].get(dimIdx)

        override fun batchGet(
            start: Long,
            end: Long,
            result: IntArray
        ) {
            if (keysList is ZipIntDimensionKeysList) {
                keysList.batchGet(dimIdx, start, end, result)
            } else {
                super.batchGet(start, end, result)
            }
        }

    }

    /**
     * Folder names under which the measure index and heap containers of each half are created.
     */
    companion object {
        const val UPDATED_MEASURE_UUID_STRING = "updatedMeasure"
        const val ADDED_MEASURE_UUID_STRING = "addedMeasure"
    }
}
