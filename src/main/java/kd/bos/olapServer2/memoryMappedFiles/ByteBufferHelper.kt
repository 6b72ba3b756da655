/*
 * Holds the Unsafe instance from Bits together with the DirectByteBuffer class and its address
 * method, made accessible by reflection, so callers can read a direct buffer's native address.
 * Lookup failures propagate from the object's initializer.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Method

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

import sun.misc.Unsafe

internal object ByteBufferHelper {

    //Unsafe
    val unsafeValue: Unsafe = Bits.unsafe
    val addressMethod :Method
    val directByteBufferClass :Class<*>

    init {
        //DirectByteBuffer
        try {
            Class.forName("java.nio.DirectByteBuffer").also { directByteBufferClass = it }.getMethod("address").also { addressMethod = it }
            AccessibleObject.setAccessible(arrayOf(addressMethod), true)
        } catch (undeclared: Throwable) {
            throw undeclared
        }

    }


}
