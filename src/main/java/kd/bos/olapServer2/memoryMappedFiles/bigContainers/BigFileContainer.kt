/*
 * Keeps one container per numbered file of a multi-file list, in an array indexed by file number,
 * and publishes an immutable snapshot of all of them through a snapshot creator. Every per-file
 * container's updated event is wired to that creator. This covers both the containers passed in
 * and the ones made later by createContainer, which asks the file provider for the next file
 * entry. Subclasses decide how the snapshot is built in createImmutableContainer.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.common.EventHandlerList
import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.memoryMappedFiles.containers.ISnapshotSource
import kd.bos.olapServer2.memoryMappedFiles.containers.SnapshotCreator

/// Контейнер, объединяющий несколько файлов
///
/// <param name="<TContainer>">Тип контейнера одного файла</param>
abstract class BigFileContainer<TImmutableContainer, TContainer>(

   private val fileProvider: IBigListFileProvider,

   private val createContainerCore: (FileEntry) -> TContainer,

   containers: Array<TContainer?>)

   : FileContainer<TContainer>(containers) where TContainer : ISnapshotSource<out TImmutableContainer> {

   private val _snapshotCreator = SnapshotCreator(::createImmutableContainer)

   val updated: EventHandlerList<Any, EventArgs>
      get() = _snapshotCreator.updated

   protected abstract fun createImmutableContainer(): TImmutableContainer

   val immutableContainer: TImmutableContainer
      get() = _snapshotCreator.immutableObject

   init {

      for (container in containers) {

         // Slots for missing file numbers are null and get no subscription.
         container?.updated?.plusAssign(_snapshotCreator::onUpdate)
      }
   }

   fun createContainer(): Pair<FileIndex, TContainer> {

      val fileEntry = fileProvider.increment()
      val container = createContainerCore(fileEntry)
      add(fileEntry.fileIndex.intIndex, container)
      container.updated += _snapshotCreator::onUpdate
      // The snapshot creator is notified only after the new container is stored and subscribed, so
      // a snapshot built from the stored containers can include it.
      _snapshotCreator.update()
      return Pair(fileEntry.fileIndex, container)
   }

   protected companion object {

      /**
       * Builds the container array from the provider's existing files. With the provider in this
       * document, files come in ascending index order, so the last entry has the highest index.
       */
      inline fun <reified TContainer, T> create(

         fileProvider: IBigListFileProvider,

         getOrAddContainerCore: (FileEntry) -> TContainer,

         createTarget: (Array<TContainer?>) -> T): T {

         val fileEntries = fileProvider.files

         val lastFile = fileEntries.lastOrNull()

         if (lastFile == null) {

            return createTarget(emptyArray())
         } else {

            // The array is sized by the highest index, so numbering gaps stay null: entries with
            // indices 0 and 2 give an array of 3 with slot 1 empty.
            val containers = arrayOfNulls<TContainer?>(lastFile.fileIndex.intIndex + 1)

            for (fileEntry in fileEntries) {

               containers[fileEntry.fileIndex.intIndex] = getOrAddContainerCore(fileEntry)
            }

            return createTarget(containers)
         }
      }
   }
}
