/*
 * Presents a chain of files as one fixed-segment sequence store, addressing each segment by a
 * global offset that packs a file index together with the offset inside that file. Per-file
 * containers come from BigFileSegmentContainer, built with a factory that opens each file's head
 * fields. Allocation tries the last file, then scans all files, then adds a new file; a negative
 * per-file result means that file could not serve the request. Resize and release split the global
 * offset back into file index and local offset and forward to the owning file.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentSequenceContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFixedSegmentSequenceContainer
import kotlin.jvm.JvmStatic

class MutableBigFixedSegmentSequenceContainer(fileProvider: IBigListFileProvider, private val headItems: FixedMetadata.FixedHeadFieldCollection)
    : IMutableFixedSegmentSequenceContainer {

    private val bigFileContainer: BigFileContainer<IImmutableSegmentContainer, MutableFixedSegmentSequenceContainer>

    override val updated get() = bigFileContainer.updated

    override val immutableObject get() = bigFileContainer.immutableContainer

    init{
        // The factory runs once per file entry: it creates the file resource, opens its head
        // region with headItems and builds the per-file container over that metadata and the same
        // resource.
        bigFileContainer = BigFileSegmentContainer.create(fileProvider) { fileEntry: FileEntry ->
            val res = fileProvider.create(fileEntry.name, false)
            val headBuffer = res.open(headItems)
            MutableFixedSegmentSequenceContainer(FixedMetadata(headBuffer, headItems), res as IDynamicByteBufferResource)
        }
    }

    override fun allot(byteSize: Long): Long {
        // The last file is tried first; if it fails here it is tried again in the scan below.
        val lastFile = bigFileContainer.lastContainer
        if (lastFile != null) {
            val (fileIndex, container) = lastFile
            val byteOffset = container.allot(byteSize)
            if (byteOffset >= 0) return ByteOffset.create(FileIndex.create(fileIndex), byteOffset)
        }

        // Scans every file, so space freed by release in earlier files can be reused before a new
        // file is created.
        for (fileItem in bigFileContainer) {
            val (fileIndex, container) = fileItem
            val byteOffset = container.allot(byteSize)
            if (byteOffset >= 0) return ByteOffset.create(FileIndex.create(fileIndex), byteOffset)
        }

        // Reached only when no existing file can hold byteSize; if even the new file cannot, the
        // call throws instead of returning a negative offset.
        val newFile = bigFileContainer.createContainer()

        val newFileIndex = newFile.first
        val newContainer = newFile.second


        val newByteOffset = newContainer.allot(byteSize)

        if (newByteOffset < 0) throw IllegalArgumentException("could not allot byteSize: $byteSize!")

        return ByteOffset.create(newFileIndex, newByteOffset)
    }

    /**
     * Grows a segment in place when its file allows, otherwise moves it; the returned global
     * offset may name a different file, so callers must replace oldByteOffset with the result.
     */
    override fun resize(oldByteOffset: Long, newByteSize: Long): Long {
        val globalOffset = ByteOffset(oldByteOffset)
        val curFileIndex = globalOffset.fileIndex
        val curFileByteOffset = globalOffset.offset

        val curFileItem = bigFileContainer[curFileIndex.intIndex]
        val newByteOffset = curFileItem.resize(curFileByteOffset, newByteSize)
        if(newByteOffset >= 0) return ByteOffset.create(curFileIndex, newByteOffset)

        // the segment cannot grow in place: move its data into a newly allotted segment
        val newGlobalByteOffset = allot(newByteSize)
        val newGlobalOffset = ByteOffset(newGlobalByteOffset)
        val newFileIndex = newGlobalOffset.fileIndex
        val newFileByteOffset = newGlobalOffset.offset
        val newFileItem = bigFileContainer[newFileIndex.intIndex]

        // Data is copied to position 0 of the new segment, and the old segment is released only
        // after the copy so its bytes are still readable during it.
        val newByteBuffer = newFileItem.immutableObject.getBuffer(newFileByteOffset)
        val oldByteBuffer = curFileItem.immutableObject.getBuffer(curFileByteOffset)

        newByteBuffer.copy(0, oldByteBuffer)

        curFileItem.release(curFileByteOffset)

        return newGlobalByteOffset
    }

    /**
     * Splits the global offset and frees the segment inside the owning file; the file itself stays
     * in the chain.
     */
    override fun release(byteOffset: Long) {
        val globalOffset = ByteOffset(byteOffset)
        val curFileIndex = globalOffset.fileIndex
        val curFileByteOffset = globalOffset.offset

        val curFileItem = bigFileContainer[curFileIndex.intIndex]
        curFileItem.release(curFileByteOffset)
    }

    override fun gc() {
        bigFileContainer.gc()
    }

    companion object {
        /**
         * Builds a BigListFileProvider from the root path, name prefix and extension and hands it
         * to the overload below; both default headItems to the standard fixed-sequence head
         * fields.
         */
        @JvmStatic
        fun createContainer(bufferProvider: IByteBufferProvider, rootPath: String
                            , prefix: String, extension: String, headItems: FixedMetadata.FixedHeadFieldCollection = FixedMetadata.defaultFixedSequenceHeadItems)
                = createContainer(BigListFileProvider.create(bufferProvider, rootPath, prefix, extension), headItems)

        @JvmStatic
        fun createContainer(fileProvider: IBigListFileProvider, headItems: FixedMetadata.FixedHeadFieldCollection = FixedMetadata.defaultFixedSequenceHeadItems)
                = MutableBigFixedSegmentSequenceContainer(fileProvider, headItems)
    }
}
