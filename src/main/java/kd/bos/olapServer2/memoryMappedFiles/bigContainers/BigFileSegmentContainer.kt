/*
 * Specializes the multi-file container for segment containers. Its snapshot is an
 * ImmutableBigContainer that holds each file's current immutable segment container at that file's
 * index. The factory scans the provider's existing files the same way as the base class helper and
 * hands the resulting array to the constructor.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.memoryMappedFiles.containers.IImmutableSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource

class BigFileSegmentContainer<TContainer>(

   fileProvider: IBigListFileProvider, getOrAddContainerCore: (FileEntry) -> TContainer, containers: Array<TContainer?>)

   : BigFileContainer<IImmutableSegmentContainer, TContainer>(fileProvider, getOrAddContainerCore, containers) where TContainer : ISnapshotSource<out IImmutableSegmentContainer> {

   protected override fun createImmutableContainer(): IImmutableSegmentContainer {

      val containers = _containers
      val copyArray = arrayOfNulls<IImmutableSegmentContainer?>(containers.size)

      for (i in containers.indices) {

         val container = containers[i]

         // Gaps in the file numbering keep a null slot, so snapshot indices stay equal to file
         // indices.
         if (container != null) {

            copyArray[i] = container.immutableObject
         }
      }

      @Suppress("UNCHECKED_CAST")
      return ImmutableBigContainer(copyArray)
   }

   companion object {

      inline fun <reified TContainer> create(

         fileProvider: IBigListFileProvider, noinline getOrAddContainerCore: (FileEntry) -> TContainer): BigFileContainer<IImmutableSegmentContainer, TContainer> where TContainer : ISnapshotSource<out IImmutableSegmentContainer> {

         val fileEntries = fileProvider.files

         val lastFile = fileEntries.lastOrNull()

         val containers = if (lastFile == null) {

            emptyArray<TContainer?>()
         } else {

            val containers = arrayOfNulls<TContainer?>(lastFile.fileIndex.intIndex + 1)

            for (fileEntry in fileEntries) {

               containers[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
            }

            containers
         }

         return BigFileSegmentContainer(fileProvider, getOrAddContainerCore, containers)
      }
   }
}
