/*
 * Spreads fixed-size segment allocation across a growing set of numbered files, with one mutable
 * segment container per file. On construction, every file the provider lists is opened into a
 * sparse array that is handed to the file container. allot tries each existing container in
 * ascending file order and creates a new file only when all of them are full. The result packs the
 * file index and the local offset into one long via ByteOffset. release splits that long again and
 * returns the slot to the owning file.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.ByteOffset
import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.HeadFieldCollectionBuilder
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.FixedMetadata
import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFixedSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFixedSegmentContainer

/**
 * 由多个container组成的container
 */
class MutableBigFixedSegmentContainer private constructor(
        fileProvider: IBigListFileProvider,
        pageByteSize: Int
): IMutableFixedSegmentContainer {


    companion object {
        fun createByDimensionCount(
                bufferProvider: IByteBufferProvider,
                rootPath: String,

                prefix: String,
                extension: String,
                dimensionCount: Int
        ): MutableBigFixedSegmentContainer {
            // For example, a dimensionCount of 3 gives 4 * 65536 * 3 = 786432 bytes per page.
            val pageByteSize = 4 * 64 * 1024 * dimensionCount
            return createByPageByteSize(
                    bufferProvider = bufferProvider,
                    rootPath = rootPath,
                    prefix = prefix,
                    extension = extension,
                    pageByteSize = pageByteSize
            )
        }


        fun createByPageByteSize(
                bufferProvider: IByteBufferProvider,
                rootPath: String,

                prefix: String,
                extension: String,
                pageByteSize: Int
        ): MutableBigFixedSegmentContainer {
            val fileProvider = BigListFileProvider.create(
                    bufferProvider = bufferProvider,
                    rootPath = rootPath,
                    fileName = prefix,
                    fileExt = extension
            )
            return MutableBigFixedSegmentContainer(
                    fileProvider = fileProvider,
                    pageByteSize = pageByteSize
            )
        }


        /**
         * A single-entry cache shared by every instance. It is rebuilt whenever the requested page
         * size differs from the cached one, so alternating page sizes rebuild it each time.
         */
        private var lastCache: FixedMetadata.FixedHeadFieldCollection? = null

        internal fun createFixedHeadFields(pageByteSize: Int): FixedMetadata.FixedHeadFieldCollection {
            val lastCache = this.lastCache
            if (lastCache == null || lastCache.pageByteSize != pageByteSize) {
                val collectionBuilder = HeadFieldCollectionBuilder.build("Examplesoft Shrek OLAP Fixed Segment Sequence")

                val newCache = FixedMetadata.FixedHeadFieldCollection(collectionBuilder, pageByteSize)
                this.lastCache = newCache
                return newCache
            } else {
                return lastCache
            }
        }

    }


    private val _bigFileContainer: BigFileContainer<IImmutableSegmentContainer, MutableFixedSegmentContainer>


    override val updated: EventHandlerList<Any, EventArgs> get() = _bigFileContainer.updated

    init {

        // opens (or creates) the segment container backing one file entry
        val getOrAddContainer = { fileEntry: FileEntry ->
            val headItems = createFixedHeadFields(pageByteSize)
            val res = fileProvider.create(fileEntry.name, false)
            MutableFixedSegmentContainer(FixedMetadata(res.open(headItems), headItems), res as IDynamicByteBufferResource)
        }
        // The array length comes from the last listed file's index plus one, and indices with no
        // file stay null.
        val files = fileProvider.files
        val lastFile = files.lastOrNull()
        val fileContainer =
        if (lastFile == null) {
            emptyArray<MutableFixedSegmentContainer?>()
        } else {

            val array = Array<MutableFixedSegmentContainer?>(lastFile.fileIndex.intIndex + 1) { null }

            files.forEach { fileEntry ->
                array[fileEntry.fileIndex.intIndex] = getOrAddContainer(fileEntry)
            }

            array
        }

        _bigFileContainer = BigFileSegmentContainer(
                fileProvider = fileProvider,
                getOrAddContainerCore = getOrAddContainer,
                containers = fileContainer
        )
    }

    override val immutableObject: IImmutableSegmentContainer
        get() = _bigFileContainer.immutableContainer

    /**
     * First-fit allocation: a negative offset from a container means it has no free segment, so
     * the scan moves on to the next file.
     */
    override fun allot(): Long {
        val bigFileContainer = _bigFileContainer
        for ((fileIndex, container) in bigFileContainer) {
            val offset = container.allot()
            if (offset >= 0) {
                return ByteOffset.create(
                        fileIndex = FileIndex.create(fileIndex),
                        offset = offset
                )
            }
        }


        // This is reached only when every existing file is full. The brand-new container must
        // yield a segment, and the require throws otherwise.
        val (newFileIndex, newContainer) = bigFileContainer.createContainer()
        val offset = newContainer.allot()
        require(offset >= 0)
        return ByteOffset.create(
                fileIndex = newFileIndex,
                offset = offset
        )
    }

    /**
     * Throws if no container exists for the file index encoded in the offset.
     */
    override fun release(byteOffset: Long) {
        val globalOffset = ByteOffset(byteOffset)
        val fileIndex = globalOffset.fileIndex.intIndex
        val container = _bigFileContainer[fileIndex]
        container.release(globalOffset.offset)
    }


    override fun gc() {
        _bigFileContainer.gc()
    }
}
