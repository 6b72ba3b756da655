/*
 * Finds the numbered files of one base name under a root directory and hands out the next file
 * number. At construction, buildFiles scans the directory through the buffer provider and stores
 * the entries in an array indexed by number. increment appends a new entry to a copy of that
 * array. Each FileProvider view filters the shared array by one extension, so all views of one
 * instance share a single counter and lock, and one view's list may skip numbers used by another
 * extension.
 */
package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kotlin.math.max

import kd.bos.olapServer2.common.FileIndex
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource

class BigListFileProvider private constructor(

   private val bufferProvider: IByteBufferProvider,

   private val rootPath: String,

   private val fileName: String,

   private val extension: String?) {

   /**
    * Declared before _files so its -1 initializer runs before buildFiles sets it; in the reverse
    * order the initializer would overwrite the scanned maximum.
    */
   private var _maxNumber: Int = -1

   @Synchronized
   private fun buildFiles(): Array<FileEntry?> {

      var maxNumber = -1

      val files = bufferProvider.listFiles(rootPath).mapNotNull {

         // The name match ignores case, and when extension is null any extension is accepted.
         if (it.startsWith(fileName, true)) {

            val fileObj = fileSafeConstructor(it)

            if (extension == null || extension.equals(fileObj.extension, true)) {

               // Файл без номера после имени получает индекс 0
               val numberString = fileObj.nameWithoutExtension.substring(fileName.length)

               when {

                  numberString.isEmpty() -> {

                     maxNumber = max(maxNumber, 0)
                     FileEntry(FileIndex.create(0), fileObj.name, fileObj.extension)
                  }

                  else -> {

                     // A suffix that is not an integer, such as "_old" in "data_old" for base name
                     // "data", makes the file be skipped.
                     val number = numberString.toIntOrNull()

                     when {

                        number != null -> {

                           require(number in 0..Short.MAX_VALUE)
                           maxNumber = max(maxNumber, number)
                           FileEntry(FileIndex.create(number), fileObj.name, fileObj.extension)
                        }

                        else -> null
                     }
                  }
               }
            } else {

               null
            }
         } else {

            null
         }
      }

      if (maxNumber >= 0) {

         val result = arrayOfNulls<FileEntry?>(maxNumber + 1)

         for (file in files) {

            // Masked to the low 16 bits; scanned numbers already lie in 0..Short.MAX_VALUE.
            val fileNumber = file.fileIndex.intIndex and 0xFFFF

            // Two files mapping to one number, such as "data1.idx" and "data01.idx", fail here
            // with both names in the message.
            require(result[fileNumber] == null) {

               "number: ${file.fileIndex}, file = ${result[fileNumber]?.name} "
            }

            result[fileNumber] = file
         }

         _maxNumber = maxNumber
         return result
      } else {

         _maxNumber = -1
         return emptyArray()
      }
   }

   private var _files: Array<FileEntry?> = buildFiles()

   @Synchronized
   fun increment(fileExt: String): FileEntry {

      // The new number is one past the highest seen across all extensions: with "data.idx" and
      // "data2.idx" on disk, the next entry is number 3, named "data3.idx". Number 0 gets no
      // digits, matching the scan rule for an empty suffix. Only the entry is recorded; no file is
      // created here.
      val maxNumber = _maxNumber + 1
      val file = if (maxNumber == 0) fileName + '.' + fileExt else "$fileName$maxNumber.$fileExt"
      val fileEntry = FileEntry(FileIndex.create(maxNumber), file, fileExt)
      // copyOf grows the array with null padding and leaves the old array unchanged.
      val newFiles = _files.copyOf(maxNumber + 1)
      newFiles[maxNumber] = fileEntry
      _files = newFiles
      _maxNumber = maxNumber
      return fileEntry
   }

   @Synchronized
   fun getFiles(fileExt: String): List<FileEntry> = _files.filter { it != null && fileExt.equals(it.ext, true) }.requireNoNulls()

   private inner class FileProvider(

      private val fileExt: String)

      : IBigListFileProvider {

      override fun create(fileName: String, isReadonly: Boolean): IByteBufferResource = bufferProvider.create(Paths.get(rootPath, fileName).toString(), isReadonly)

      override fun increment(): FileEntry = this@BigListFileProvider.increment(fileExt)

      override val files: List<FileEntry>
         get() = this@BigListFileProvider.getFiles(fileExt)
   }

   fun getFileProvider(fileExt: String): IBigListFileProvider {

      return FileProvider(fileExt)
   }

   companion object {

      /**
       * Without an extension the scan keeps every extension, and callers take per-extension views
       * from getFileProvider.
       */
      fun create(bufferProvider: IByteBufferProvider, rootPath: String, fileName: String): BigListFileProvider {

         return BigListFileProvider(bufferProvider, rootPath, fileName, null)
      }

      /**
       * Here the scan keeps only files of fileExt, and the caller gets that single view directly.
       */
      fun create(bufferProvider: IByteBufferProvider, rootPath: String, fileName: String, fileExt: String): IBigListFileProvider {

         return BigListFileProvider(bufferProvider, rootPath, fileName, fileExt).getFileProvider(fileExt)
      }
   }
}
