/*
 * Declares a random-access view over a byte region addressed by 64-bit positions. It offers typed
 * reads and writes, bulk array transfers, copying from another buffer, sub-range slicing, clearing
 * and filling ranges, volatile reads, and compare-and-set on ints and longs. Byte order and
 * whether writes are allowed are left to each implementation.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

interface IByteBuffer
{
   val capacity:Long

   fun getByte(position:Long):Byte

   fun putByte(position:Long, value:Byte)

   fun getChar(position:Long):Char

   fun putChar(position:Long, value:Char)

   fun getShort(position:Long):Short

   fun putShort(position:Long, value:Short)

   fun getInt(position:Long):Int

   fun putInt(position:Long, value:Int)

   fun getLong(position:Long):Long

   fun putLong(position:Long, value:Long)

   fun getByteArray(position:Long, value:ByteArray)

   fun putByteArray(position:Long, value:ByteArray)

   fun getByteArray(position:Long, value:ByteArray, offset:Int, length:Int)

   fun getIntArray(position:Long, value:IntArray, offset:Int, length:Int)

   fun putByteArray(position:Long, value:ByteArray, offset:Int, length:Int)

   fun putIntArray(position:Long, value:IntArray, offset:Int, length:Int)

   fun putLongArray(position:Long, value:LongArray, offset:Int, length:Int)

   fun copy(position:Long, value:IByteBuffer)

   fun copy(position:Long, value:IByteBuffer, offset:Long, length:Long)

   fun slice(position:Long, size:Long):IByteBuffer

    // Default whole-buffer view, built by slicing from 0 for the full capacity, so it goes through
    // the implementation's own slice and its bounds check.
    fun sliceAll():IByteBuffer {
        return this.slice(0, this.capacity)
    }

   fun clearData()

   fun clearData(position:Long, size:Long)

   fun fill(position:Long, size:Long, value:Byte)

   fun getLongVolatile(position:Long):Long

   fun getIntVolatile(position:Long):Int

   // Atomic update at a position: returns true only when the stored value equals expect and was
   // replaced by update.
   fun compareAndSet(position:Long, expect:Int, update:Int):Boolean

   fun compareAndSet(position:Long, expect:Long, update:Long):Boolean
}
