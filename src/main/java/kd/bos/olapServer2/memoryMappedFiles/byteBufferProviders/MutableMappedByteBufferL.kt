/*
 * Writable view over part of a MappedDatabase that stores values in native order with Unsafe, with
 * no byte swapping. Each write first passes checkIndex for its width, and ix turns the checked
 * position into an absolute address. Reads and bounds helpers come from AbstractByteBufferL, and
 * slices share the same database.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

internal class MutableMappedByteBufferL(db:MappedDatabase, offset:Long, capacity:Long):AbstractByteBufferL(db, offset, capacity),IByteBuffer
{
   override val isReadOnly:Boolean
      get() = false

   override fun putByte(position:Long, value:Byte)
   {
      unsafe.putByte(ix(checkIndex(position, 1L)), value)
   }

   override fun putChar(position:Long, value:Char)
   {
      unsafe.putChar(ix(checkIndex(position, 2L)), value)
   }

   override fun putShort(position:Long, value:Short)
   {
      unsafe.putShort(ix(checkIndex(position, 2L)), value)
   }

   override fun putInt(position:Long, value:Int)
   {
      unsafe.putInt(ix(checkIndex(position, 4L)), value)
   }

   override fun putLong(position:Long, value:Long)
   {
      unsafe.putLong(ix(checkIndex(position, 8L)), value)
   }

   override fun putIntArray(position:Long, value:IntArray, offset:Int, length:Int)
   {
      checkBounds(offset, length, value.size)
      // The run of length ints (length shl 2 bytes) is checked once, then written at 4-byte steps.
      var w = ix(checkIndex(position, length.toLong() shl 2))
      var i = offset
      val end = offset + length
      while(i < end)
      {
         unsafe.putInt(w, value[i])
         w += 4
         ++i
      }
   }

   override fun putLongArray(position:Long, value:LongArray, offset:Int, length:Int)
   {
      checkBounds(offset, length, value.size)
      // The run of length longs (length shl 3 bytes) is checked once, then written at 8-byte
      // steps.
      var w = ix(checkIndex(position, length.toLong() shl 3))
      var i = offset
      val end = offset + length
      while(i < end)
      {
         unsafe.putLong(w, value[i])
         w += 8
         ++i
      }
   }

   override fun slice(position:Long, size:Long):IByteBuffer
   {
      checkIndex(position, size)
      // The new view reuses db at the absolute address, so writes through it land in the same
      // memory.
      return MutableMappedByteBufferL(db, ix(position), size)
   }

   override fun compareAndSet(position:Long, expect:Int, update:Int):Boolean
   {
      // Values are compared and stored as given, matching the unswapped layout the other writes
      // use.
      return unsafe.compareAndSwapInt(null, ix(checkIndex(position, 4L)), expect, update)
   }

   override fun compareAndSet(position:Long, expect:Long, update:Long):Boolean
   {
      return unsafe.compareAndSwapLong(null, ix(checkIndex(position, 8L)), expect, update)
   }
}
