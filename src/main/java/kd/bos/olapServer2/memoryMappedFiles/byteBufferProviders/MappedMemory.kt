/*
 * Backs buffers with a growable native memory block from Unsafe rather than a file. map serves
 * ranges inside the current block without locking; otherwise, under the lock, it allocates or
 * reallocates the block to the requested end, zeroes only the bytes not yet in use, closes the old
 * handle and publishes a new one. close frees the block and marks the object free.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable
import java.nio.ByteOrder

internal class MappedMemory:IMappedResource,Closeable
{
   @Volatile
   private var _lastDb:MappedMemoryDatabase? = null

   override fun map(position:Long, size:Long, isReadOnly:Boolean, byteOrder:ByteOrder):IByteBuffer
   {
      require(position >= 0L)
      require(size >= 0L)

      if(size == 0L) return EmptyByteBuffer
      val capacity = Math.addExact(position, size)
      val lastDb = _lastDb
      if (lastDb != null && capacity <= lastDb.capacity) return lastDb.create(position, size, isReadOnly, byteOrder)

      synchronized(this)
      {
         var lastDb = _lastDb
         if(lastDb == null || capacity > lastDb.capacity)
         {
            val pa = Bits.jdkAdapter.isDirectMemoryPageAligned()
            val ps = Bits.pageSize
            //直接内存按页对齐时额外预留一页
            val newSize = maxOf(1L, capacity + (if (pa) ps else 0))
            val address:Long
            if(lastDb == null)
            {
               address = Bits.unsafe.allocateMemory(newSize)
               Bits.unsafe.setMemory(address, newSize, 0.toByte())
            }
            else
            {
               // reallocateMemory may move the block, so the old handle is closed and a new one is
               // built on the returned address; bytes past the old capacity are zeroed as in the
               // fresh case.
               address = Bits.unsafe.reallocateMemory(lastDb.address, newSize)
               Bits.unsafe.setMemory(address + lastDb.capacity, newSize - lastDb.capacity, 0.toByte())
               lastDb.close()
            }
            lastDb = MappedMemoryDatabase(SafeHandle.createMemorySafeHandle(address, newSize))
            _lastDb = lastDb
         }
         return lastDb.create(position, size, isReadOnly, byteOrder)
      }//synchronize
   }

   override fun delete()
   {
        close()
   }

   override fun close()
   {
       // The block is freed only when its handle was still open; _lastDb is cleared either way, so
       // isFree becomes true.
       _lastDb?.let{ if(!it.isClosed)
                        {
                           it.close()
                           Bits.unsafe.freeMemory(it.address)
                        }
                        _lastDb = null
       }
   }

   override fun toString():String
   {
        return "Memory($capacity)"
   }

   override val isFree:Boolean
      get() = _lastDb == null

   // Reports 0 when no block has been allocated.
   val capacity:Long
      get() =  _lastDb?.capacity ?: 0L

   private inner class MappedMemoryDatabase(safeHandle:SafeHandle):MappedDatabase(safeHandle)
   {
      fun close()
      {
          safeHandle.close()
      }
   }
}
