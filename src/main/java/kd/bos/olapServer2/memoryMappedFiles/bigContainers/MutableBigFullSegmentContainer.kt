/*
 * Presents a chain of files as one growable byte region, where a file is filled to FULL_FILE_SIZE
 * before the next one is added. BigFullSegmentContainer keeps the per-file containers in an array
 * indexed by file index and builds the combined read view from them. resize grows the last file,
 * fills it and appends new files until total capacity reaches the request, raising updated each
 * time a file is added. contentBuffer and immutableObject both return that combined view.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.memoryMappedFiles.EmptyHeadFieldCollection
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.EmptyByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.containers.IMutableFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.MutableFullSegmentContainer
import kotlin.jvm.JvmStatic

class MutableBigFullSegmentContainer(private val fileProvider: IBigListFileProvider) : IMutableFullSegmentContainer {
    private class BigFullSegmentContainer(
            fileProvider: IBigListFileProvider,
            getOrAddContainerCore: (FileEntry) -> IMutableFullSegmentContainer,
            containers: Array<IMutableFullSegmentContainer?>)
        : BigFileContainer<IByteBuffer, IMutableFullSegmentContainer>(
            fileProvider, getOrAddContainerCore, containers) {
        /**
         * Read view choice: no files gives EmptyByteBuffer, one file gives that file's buffer
         * directly, and two or more are joined in a BigDynamicByteBuffer in snapshot order.
         */
        override fun createImmutableContainer(): IByteBuffer {
            val immutableContainers = getContainerSnapshot().asSequence().map { it.immutableObject }.toList()
            return when (immutableContainers.size) {
                0 -> EmptyByteBuffer
                1 -> immutableContainers[0]
                else -> BigDynamicByteBuffer(immutableContainers.toTypedArray())
            }
        }

        companion object {
            @Suppress("UNCHECKED_CAST")
            fun create(
                    fileProvider: IBigListFileProvider
                    , getOrAddContainerCore: (FileEntry) -> IMutableFullSegmentContainer
            ): BigFullSegmentContainer {
                // The array is sized from the last entry's index plus one, so entries are expected
                // in ascending index order; indexes with no file stay null.
                val files = fileProvider.files
                return if (files.isEmpty()) {
                    BigFullSegmentContainer(fileProvider,getOrAddContainerCore, emptyArray())
                } else {
                    val lastFile = files.last();
                    val containers = arrayOfNulls<IMutableFullSegmentContainer>(lastFile.fileIndex.intIndex + 1)
                    files.forEach { fileEntry ->
                        containers[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
                    }

                    BigFullSegmentContainer(fileProvider,getOrAddContainerCore, containers)
                }
            }
        }
    }

    /**
     * Each file is opened with an empty head field collection, so the whole file serves as
     * content.
     */
    private val _bigFileContainer = BigFullSegmentContainer.create(fileProvider){fileEntry ->
        val res = fileProvider.create(fileEntry.name, false)
        res.open(EmptyHeadFieldCollection)
        MutableFullSegmentContainer(res as IDynamicByteBufferResource)
    }

    override val updated get() = _bigFileContainer.updated

    override val immutableObject get() = _bigFileContainer.immutableContainer

    override val contentBuffer get() = immutableObject

    /**
     * Returns the current view unchanged when it already holds minSize bytes; capacity is never
     * reduced.
     */
    override fun resize(minSize: Long): IByteBuffer {
        val currentByteBuffer = immutableObject

        var currentCapacity = currentByteBuffer.capacity
        if (currentCapacity >= minSize) return currentByteBuffer

        val fileItem = _bigFileContainer.lastContainer
        var lastContainer: IMutableFullSegmentContainer
        // With no files yet, the first one is created here so the loop below always has a last
        // container.
        if (fileItem == null) {
            lastContainer = _bigFileContainer.createContainer().second
            updated.invoke(this, EventArgs.Default)
            currentCapacity += lastContainer.contentBuffer.capacity
        } else {
            lastContainer = fileItem.second
        }

        // Example with FULL_FILE_SIZE of 4 GiB: one file of 4 GiB minus 100 bytes and minSize of 4
        // GiB plus 50 give leftSize 150 and lastLeftSize 100, so the file is filled to 4 GiB,
        // capacity becomes 4 GiB, and the new file's initial capacity is added; if that is under
        // 50, the next pass grows the new file by the rest.
        while (currentCapacity < minSize) {
            val leftSize = minSize - currentCapacity
            val lastCapacity = lastContainer.contentBuffer.capacity
            val lastLeftSize = FULL_FILE_SIZE - lastCapacity

            if (leftSize > lastLeftSize) {
                val lastByteBuffer = lastContainer.resize(FULL_FILE_SIZE)
                // The file must reach exactly FULL_FILE_SIZE, otherwise adding lastLeftSize would
                // miscount the total capacity.
                require(lastByteBuffer.capacity == FULL_FILE_SIZE)
                currentCapacity += lastLeftSize

                lastContainer = _bigFileContainer.createContainer().second
                updated.invoke(this, EventArgs.Default)
                currentCapacity += lastContainer.contentBuffer.capacity
            } else {
                val newLastLength = lastCapacity + leftSize
                val lastByteBuffer = lastContainer.resize(newLastLength)
                // Adds the growth the resize actually returned, which may exceed leftSize, rather
                // than the amount requested.
                currentCapacity += lastByteBuffer.capacity - lastCapacity
            }
        }

        // Read again because files may have been added or grown since currentByteBuffer was taken.
        return immutableObject
    }

    companion object{
        /**
         * 4 GiB, the size every file but the last reaches before resize adds another file.
         */
        private const val FULL_FILE_SIZE: Long = 4294967296L

        @JvmStatic
        fun createContainer(
                bufferProvider: IByteBufferProvider, rootPath: String
                , prefix: String, extension: String) : MutableBigFullSegmentContainer{
            // Builds the file provider from the root path, name prefix and extension, with no head
            // fields to configure.
            val fileProvider = BigListFileProvider.create(bufferProvider, rootPath, prefix, extension)
            return MutableBigFullSegmentContainer(fileProvider)
        }
    }

}
