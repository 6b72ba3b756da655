package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableUnFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.UnFixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.runLengthEncodingV3.MutableRunLengthListInt

/**
 * Unfixed segments spread over several files. Segments are only appended, so only the last file
 * can take a new one; when it is full a new file is started. A global offset packs the file index
 * and the offset inside that file through ByteOffset.
 */
class MutableBigUnFixedSegmentContainer(
    fileProvider: IBigListFileProvider,
    private val headItems: UnFixedMetadata.UnFixedHeadFieldCollection,
    private val segmentMaxByteSize: Int
) : IMutableUnFixedSegmentContainer {

    private val bigFileContainer: BigFileContainer<IImmutableSegmentContainer, MutableUnFixedSegmentContainer> =
        BigFileSegmentContainer.create(fileProvider) { fileEntry: FileEntry ->
            val res = fileProvider.create(fileEntry.name, false)
            val headBuffer = res.open(headItems)
            MutableUnFixedSegmentContainer(UnFixedMetadata(headBuffer, headItems, segmentMaxByteSize), res as IDynamicByteBufferResource)
        }

    override val updated get() = bigFileContainer.updated

    override val immutableObject: IImmutableSegmentContainer get() = bigFileContainer.immutableContainer

    override fun allot(byteSize: Long): Long {
        val lastFile = bigFileContainer.lastContainer
        if (lastFile != null) {
            val (fileIndex, container) = lastFile
            val byteOffset = container.allot(byteSize)
            if (byteOffset >= 0) return ByteOffset.create(FileIndex.create(fileIndex), byteOffset)
        }

        val (newFileIndex, newContainer) = bigFileContainer.createContainer()
        val newByteOffset = newContainer.allot(byteSize)
        if (newByteOffset < 0) throw IllegalArgumentException("could not allot byteSize: $byteSize!")
        return ByteOffset.create(newFileIndex, newByteOffset)
    }

    companion object {
        /**
         * A run length segment holds 65536 values of at most 4 bytes, after a header of at most 5
         * bytes.
         */
        private const val mainZipSegmentMaxByteSize = MutableRunLengthListInt.SegmentValueSize * 4 + 5

        /**
         * Bitmap index segments stay far below this; their lengths take two bytes.
         */
        private const val indexSegmentMaxByteSize = 65535

        @JvmStatic
        fun createMainZipDataContainer(bufferProvider: IByteBufferProvider, rootPath: String, prefix: String, extension: String): MutableBigUnFixedSegmentContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigUnFixedSegmentContainer(fileProvider, UnFixedMetadata.MainDataUnFixedHeadItems, mainZipSegmentMaxByteSize)
        }

        @JvmStatic
        fun createIndexDataContainer(bufferProvider: IByteBufferProvider, rootPath: String, prefix: String, extension: String): MutableBigUnFixedSegmentContainer {
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigUnFixedSegmentContainer(fileProvider, UnFixedMetadata.IndexUnFixedHeadItems, indexSegmentMaxByteSize)
        }
    }
}
