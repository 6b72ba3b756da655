/*
 * Writable view over part of a MappedDatabase that byte-swaps every multi-byte value before
 * storing it with Unsafe. Each write first passes checkIndex for its width, and ix turns the
 * checked position into an absolute address. Reads and bounds helpers come from
 * AbstractByteBufferB, and slices share the same database.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

internal class MutableMappedByteBufferB(db:MappedDatabase, offset:Long, capacity:Long):AbstractByteBufferB(db, offset, capacity),IByteBuffer
{
   override val isReadOnly:Boolean
      get() = false

   override fun putByte(position:Long, value:Byte)
   {
      // A single byte has no order, so it is stored unchanged.
      unsafe.putByte(ix(checkIndex(position, 1L)), value)
   }

   override fun putChar(position:Long, value:Char)
   {
      unsafe.putChar(ix(checkIndex(position, 2L)), java.lang.Character.reverseBytes(value))
   }

   override fun putShort(position:Long, value:Short)
   {
      unsafe.putShort(ix(checkIndex(position, 2L)), Bits.reverseBytes(value))
   }

   override fun putInt(position:Long, value:Int)
   {
      unsafe.putInt(ix(checkIndex(position, 4L)), java.lang.Integer.reverseBytes(value))
   }

   override fun putLong(position:Long, value:Long)
   {
      unsafe.putLong(ix(checkIndex(position, 8L)), Bits.reverseBytes(value))
   }

   override fun putIntArray(position:Long, value:IntArray, offset:Int, length:Int)
   {
      checkBounds(offset, length, value.size)
      // The whole run is checked once before the loop; length is widened before the shift so the
      // byte count cannot overflow Int, e.g. 3 ints at position 8 need bytes 8 to 19.
      var w = ix(checkIndex(position, length.toLong() shl 2))
      var i = offset
      val end = offset + length
      while(i < end)
      {
         unsafe.putInt(w, java.lang.Integer.reverseBytes(value[i]))
         w += 4
         ++i
      }
   }

   override fun putLongArray(position:Long, value:LongArray, offset:Int, length:Int)
   {
      checkBounds(offset, length, value.size)
      var w = ix(checkIndex(position, length.toLong() shl 3))
      var i = offset
      val end = offset + length
      while(i < end)
      {
         unsafe.putLong(w, Bits.reverseBytes(value[i]))
         w += 8
         ++i
      }
   }

   override fun slice(position:Long, size:Long):IByteBuffer
   {
      checkIndex(position, size)
      // ix(position) is already absolute, and the new view keeps db, so it shares the same
      // mapping.
      return MutableMappedByteBufferB(db, ix(position), size)
   }

   override fun compareAndSet(position:Long, expect:Int, update:Int):Boolean
   {
      // Both expected and new values are swapped so they match the stored byte layout; a null base
      // object makes Unsafe treat the address as absolute.
      return unsafe.compareAndSwapInt(null, ix(checkIndex(position, 4L)), java.lang.Integer.reverseBytes(expect), java.lang.Integer.reverseBytes(update))
   }

   override fun compareAndSet(position:Long, expect:Long, update:Long):Boolean
   {
      return unsafe.compareAndSwapLong(null, ix(checkIndex(position, 8L)), Bits.reverseBytes(expect), Bits.reverseBytes(update))
   }
}
