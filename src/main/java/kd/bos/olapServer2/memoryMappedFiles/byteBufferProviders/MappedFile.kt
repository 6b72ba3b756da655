/*
 * Maps a file into memory on demand and grows the mapping when a larger range is asked for. map
 * serves ranges inside the latest mapping without locking; otherwise, under the object's lock, it
 * re-checks and calls mapCore. mapCore opens the file lazily, extends it when needed and maps it
 * from offset 0, so every mapping covers the file's start. Earlier handles stay open until close,
 * which releases all of them and the file.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteOrder

import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.Res

internal class MappedFile(val filePath:String):IMappedResource,Closeable
{
   private var _accessFile:RandomAccessFile? = null

   // Every mapping made so far; remapping larger does not close older ones, so buffers built on
   // them keep their address, and only handles already closed are pruned in mapCore.
   private val _safeHandles = mutableListOf<SafeHandle>()

   @Volatile
   private var _lastDb:MappedFileDatabase? = null

   @Volatile
   private var _maxMappedCapacity = 0L

   val maxMappedCapacity:Long
      get() = _maxMappedCapacity

   override fun map(position:Long, size:Long, isReadOnly:Boolean, byteOrder:ByteOrder):IByteBuffer
   {
      require(position >= 0L)
      require(size >= 0L)

      if (size == 0L) return EmptyByteBuffer
      // End offset of the request; addExact throws ArithmeticException instead of wrapping on
      // overflow.
      val capacity = Math.addExact(position, size)
      val lastDb = _lastDb
      // Lock-free fast path: the volatile read of _lastDb serves any request whose end lies inside
      // the current mapping.
      if (lastDb != null && capacity <= lastDb.capacity) return lastDb.create(position, size, isReadOnly, byteOrder)
      val db = synchronized(this)
      {
         //检查是否已经扩容
         val lastDb = _lastDb
         // Double-check under the lock, since another thread may have grown the mapping already;
         // mapCore gets the end offset, not the size.
         if (lastDb != null && capacity <= lastDb.capacity) lastDb else mapCore(position + size, isReadOnly)
      }
      return db.create(position, size, isReadOnly, byteOrder)
   }

   private enum class MapMode(val value:Int)
   {
      READ_ONLY(0),
      READ_WRITE(1),
      PRIVATE(2)
   }

   private fun mapCore(size:Long, isReadOnly:Boolean):MappedFileDatabase
   {
      require(size >= 0L)
      val accessFile = _accessFile?:RandomAccessFile(filePath, "rw").also { _accessFile = it }
      val fileLength = accessFile.length()
      val newSize:Long
      val mode:Int
      // Read-only on a non-empty file maps exactly the file length and throws if the request ends
      // past it; both branches use READ_WRITE mode.
      if(isReadOnly && fileLength > 0L)
      {
         if (size > fileLength) throw Res.getNotSupportedException(Res.mappedFileException_1, filePath, size, fileLength)
         newSize = fileLength
         mode = MapMode.READ_WRITE.value
      }
      else
      {
         // The mapping is never smaller than the file, and the file grows only when the rounded
         // size exceeds its length; e.g. a request ending at 100 on a 10000-byte file maps all
         // 10000 bytes.
         newSize = maxOf(Bits.roundTo4096(size), fileLength)
         if(newSize > fileLength) accessFile.setLength(newSize)
         mode = MapMode.READ_WRITE.value
      }

      val address = if (newSize != 0L) Bits.jdkAdapter.mapFile(accessFile.channel, mode, 0L, newSize) else -1L
      _safeHandles.removeIf { it.isClosed }
      val safeHandle = SafeHandle.createFileSafeHandle(address, newSize)
      _safeHandles.add(safeHandle)
      // Publishing the new database makes it the fast-path target, and the maximum mapped size is
      // kept across remaps.
      return MappedFileDatabase(safeHandle).also { _lastDb = it
                                                   _maxMappedCapacity = maxOf(newSize, _maxMappedCapacity)}
   }

   @Throws(IOException::class)
   fun force()
   {
      // Flushes file content and metadata to storage; does nothing when the file was never opened.
      _accessFile?.channel?.force(true)
   }

   override fun delete()
   {
      // Closing first releases every mapping and the open file before the file is deleted.
      close()
      fileSafeConstructor(filePath).delete()
   }

   override fun close()
   {
      synchronized(this)
      {
         _safeHandles.forEach { it.close() }
         _safeHandles.clear()
         // Clearing _lastDb makes isFree true and sends the next map call through mapCore, which
         // reopens the file.
         _lastDb = null
         _accessFile?.close()
         _accessFile = null
      }
   }

   override val isFree:Boolean
      get() = _lastDb == null

   override fun toString():String
   {
        return "filePath: $filePath"
   }

   internal class MappedFileDatabase(safeHandle:SafeHandle):MappedDatabase(safeHandle)
   {
      /**
       * Closes this database's handle when the object is finalized.
       */
      protected fun finalize()
      {
         safeHandle.close()
      }
   }
}//MappedFile
