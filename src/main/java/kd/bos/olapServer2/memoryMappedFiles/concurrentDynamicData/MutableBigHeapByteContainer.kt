/*
 * Stores byte arrays across several files, each held by its own MutableHeapByteContainer inside a
 * BigFileContainer, and gives back one long that packs the file index with the offset inside that
 * file. The constructor opens every file the provider already lists. The same
 * getOrAddContainerCore function is handed to BigFileHeapByteContainer so that it can open files
 * created later. add fills existing files before it creates a new one, and remove unpacks the long
 * to find the file and local offset again.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.EmptyHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigFileContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.FileEntry
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.IBigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableBigHeapByteContainer(
    private val fileProvider: IBigListFileProvider,
    private val directGC: Boolean,
    private val usingMemory: Boolean,
    private val fileType: String
) : IMutableHeapByteContainer {

    private val _bigFileContainer: BigFileContainer<IImmutableHeapByteContainer, MutableHeapByteContainer>

    /**
     * Builds the container for one file entry, with head fields built afresh from fileType on each
     * call. In memory mode the head is opened from a separate resource named after the entry plus
     * "head", and the data resource is opened with no head fields. Otherwise the head and the data
     * share one resource.
     */
    private val getOrAddContainerCore: (FileEntry) -> MutableHeapByteContainer = { fileEntry ->
        val headFieldCollectionBuilder = HeadFieldCollectionBuilder.build(fileType)
        val headItems = HeapByteMetadata.HeapByteHeadFieldCollection(headFieldCollectionBuilder)
        val res = fileProvider.create(fileEntry.name, false)

        if (usingMemory) {
            // 内存模式下, 头部数据单独存放在 "head" 资源中
            val r = fileProvider.create(fileEntry.name + "head", false)
            val headBufferResource = r.open(headItems)
            val metadata = HeapByteMetadata(headBufferResource, headItems, directGC)
            // The data resource gets an empty head collection because the head fields already live
            // in the separate "head" resource.
            res.open(EmptyHeadFieldCollection)
            MutableHeapByteContainer(metadata, res as IDynamicByteBufferResource)
        } else {
            val headBufferResource = res.open(headItems)
            val metadata = HeapByteMetadata(headBufferResource, headItems, directGC)
            MutableHeapByteContainer(metadata, res as IDynamicByteBufferResource)
        }
    }

    init {
        val fileEntries = fileProvider.files
        val lastFileEntry = fileEntries.lastOrNull()
        _bigFileContainer =
            if (lastFileEntry == null) {
                // With no files yet the container starts empty, and the first add reaches
                // createContainer.
                emptyArray<MutableHeapByteContainer?>().let {
                    BigFileHeapByteContainer(fileProvider, getOrAddContainerCore, it)
                }
            } else {
                // The last entry's index sets the array length, so indices with gaps leave null
                // slots; entries with indices 0 and 2 give length 3, with slot 1 left null.
                val containers = arrayOfNulls<MutableHeapByteContainer>(lastFileEntry.fileIndex.intIndex + 1)

                fileEntries.forEach { fileEntry ->
                    val now = getOrAddContainerCore(fileEntry)
                    containers[fileEntry.fileIndex.intIndex] = now
                }
                BigFileHeapByteContainer(fileProvider, getOrAddContainerCore, containers)
            }
    }

    override val updated: EventHandlerList<Any, EventArgs>
        get() = _bigFileContainer.updated

    override val immutableObject: IImmutableHeapByteContainer
        get() = _bigFileContainer.immutableContainer

    override fun add(newValue: ByteArray, newLength: Int): Long {
        // Trying the newest file first is the common fast path; a negative offset from a container
        // means that file has no room for newLength bytes.
        val lastContainer = _bigFileContainer.lastContainer
        if (lastContainer != null) {
            val (lastContainerIndex, lastContainerValue) = lastContainer
            val byteOffset = lastContainerValue.add(newValue, newLength)
            if (byteOffset >= 0) {
                return ByteOffset.create(FileIndex.create(lastContainerIndex), byteOffset)
            }
        }

        // The fallback scans every container, the last one included, so space freed by remove in
        // older files can be reused before a new file is made.
        _bigFileContainer.forEach { (fileIndex, container) ->
            val byteOffset = container.add(newValue, newLength)
            if (byteOffset >= 0) {
                return ByteOffset.create(FileIndex.create(fileIndex), byteOffset)
            }
        }

        val (fileIndex, container) = _bigFileContainer.createContainer()
        val byteOffset = container.add(newValue, newLength)
        // A fresh file that still cannot take the value means it does not fit in one file, and
        // require throws IllegalArgumentException.
        require(byteOffset >= 0) { "could not allot byteSize: ${newLength}!" }
        return ByteOffset.create(fileIndex, byteOffset)
    }

    override fun remove(byteOffset: Long, length: Int) {
        // The long from add is unpacked into its file index and its offset within that file.
        val globalOffset = ByteOffset(byteOffset)
        val fileIndex = globalOffset.fileIndex.intIndex
        val container = _bigFileContainer.get(fileIndex)
        container.remove(globalOffset.offset, length)
    }

    override fun gc() {
        _bigFileContainer.gc()
    }

    companion object {
        /**
         * Builds a BigListFileProvider over rootPath, prefix and extension, and wraps it with the
         * given flags.
         */
        @JvmStatic
        fun createContainer(
            bufferProvider: IByteBufferProvider,
            rootPath: String,
            prefix: String,
            extension: String,
            directGC: Boolean,
            usingMemory: Boolean,
            fileType: String = "Examplesoft Shrek OLAP Heap Byte"
        ): MutableBigHeapByteContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigHeapByteContainer(fileProvider, directGC, usingMemory, fileType)
        }

    }

}
