/*
 * Wraps a native memory region owned by a SafeHandle, exposing its base address, capacity and
 * closed state, and hands out typed buffers over sub-ranges of it. create adds the position to the
 * base address and picks one of four buffer classes from the read-only flag and the requested byte
 * order compared with Bits.nativeByteOrder.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.nio.ByteOrder

internal abstract class MappedDatabase(protected val safeHandle:SafeHandle)
{
   val address by safeHandle::address

   val capacity:Long by safeHandle::capacity

   val isClosed:Boolean by safeHandle::isClosed

   fun create(position:Long, size:Long, isReadOnly:Boolean, byteOrder: ByteOrder):IByteBuffer
   {
      // Bounds check against this region: with capacity 4096, position 4000 and size 100 fail
      // because 4100 > 4096.
      if (position + size > capacity) throw IndexOutOfBoundsException()
      val offset = address + position
      return when
      {
         isReadOnly ->
             if (byteOrder == ByteOrder.BIG_ENDIAN && !Bits.nativeByteOrder ||
                 byteOrder == ByteOrder.LITTLE_ENDIAN && Bits.nativeByteOrder)
                // The B classes are chosen for big-endian with nativeByteOrder false, or
                // little-endian with it true; the writable B class byte-swaps each value, while
                // the L classes store values unchanged.
                ImmutableMappedByteBufferB(this, offset, size)
             else
                 ImmutableMappedByteBufferL(this, offset, size)
         else ->
            if (byteOrder == ByteOrder.BIG_ENDIAN && !Bits.nativeByteOrder ||
                 byteOrder == ByteOrder.LITTLE_ENDIAN && Bits.nativeByteOrder)
                MutableMappedByteBufferB(this, offset, size)
            else
                MutableMappedByteBufferL(this, offset, size)
      }
   }//create

   override fun toString():String
   {
        return "capacity: $capacity"
   }
}
