/*
 * Builds a container over a sequence of numbered files, one child container per file index, with
 * slots left null where no file exists. create reads the provider's files and fills each file's
 * slot with the container returned by the callback. createImmutableContainer takes a snapshot by
 * collecting each child's immutable object into an ImmutableBigHeapByteContainer.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigFileContainer
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.FileEntry
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.IBigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

class BigFileHeapByteContainer<TContainer : ISnapshotSource<out IImmutableHeapByteContainer>>(
    fileProvider: IBigListFileProvider,
    getOrAddContainerCore: (FileEntry) -> TContainer,
    containers: Array<TContainer?>
) : BigFileContainer<IImmutableHeapByteContainer, TContainer>(fileProvider, getOrAddContainerCore, containers) {

    override fun createImmutableContainer(): IImmutableHeapByteContainer {
        // The snapshot array has one entry per slot, and null slots stay null.
        val copyArray = arrayOfNulls<IImmutableHeapByteContainer>(_containers.size);
        for (i in _containers.indices) {
            val item = _containers[i];
            copyArray[i] = item?.immutableObject;
        }

        return ImmutableBigHeapByteContainer(copyArray);
    }

    companion object {
        /**
         * The function is reified and inline so that it can allocate a TContainer array.
         */
        inline fun <reified TContainer : ISnapshotSource<out IImmutableHeapByteContainer>> create(
            fileProvider: IBigListFileProvider,
            noinline getOrAddContainerCore: (FileEntry) -> TContainer
        ): BigFileContainer<IImmutableHeapByteContainer, TContainer> {
            val fileEntries = fileProvider.files;
            val lastFile = fileEntries.lastOrNull();
            // Each existing file is placed at its own file index
            val containers = if (lastFile == null) {
                emptyArray<TContainer?>();
            } else {
                // The array size comes from the last file's index, which assumes that file has the
                // highest index. For example, files at indexes 0 and 2 give three slots, with slot
                // 1 null.
                val array = arrayOfNulls<TContainer>(lastFile.fileIndex.intIndex + 1);
                for (fileEntry in fileEntries) {
                    array[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry);
                }
                array;
            }
            return BigFileHeapByteContainer(fileProvider, getOrAddContainerCore, containers);
        }
    }
}
