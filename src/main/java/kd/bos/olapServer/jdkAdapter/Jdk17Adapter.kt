@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package kd.bos.olapServer.jdkAdapter

import java.lang.reflect.Constructor
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

import jdk.internal.misc.VM
import sun.nio.ch.DirectBuffer
import sun.nio.ch.FileChannelImpl

/**
 * Adapter for JDK 17: FileChannelImpl.map0(int, long, long, boolean) maps a file region and the
 * private DirectByteBuffer(long, int) constructor wraps an address.
 */
internal class Jdk17Adapter : IJdkVersionAdapter {

    private val map0Method: Method = FileChannelImpl::class.java.getDeclaredMethod(
        "map0", Integer.TYPE, java.lang.Long.TYPE, java.lang.Long.TYPE, java.lang.Boolean.TYPE
    ).also { it.isAccessible = true }

    private val directByteBufferConstructor: Constructor<*> = Class.forName("java.nio.DirectByteBuffer")
        .getDeclaredConstructor(java.lang.Long.TYPE, Integer.TYPE)
        .also { it.isAccessible = true }

    override fun mapFile(channel: FileChannel, mode: Int, position: Long, size: Long): Long {
        require(position >= 0 && size >= 0)
        try {
            return map0Method.invoke(channel, mode, position, size, false) as Long
        } catch (e: InvocationTargetException) {
            val cause = e.targetException
            // Out of address space: free unreachable mappings once and try again, as the JDK does.
            if (cause is OutOfMemoryError) {
                System.gc()
                Thread.sleep(100)
                try {
                    return map0Method.invoke(channel, mode, position, size, false) as Long
                } catch (e2: InvocationTargetException) {
                    throw e2.targetException
                }
            }
            throw cause
        }
    }

    override fun createNioByteBuffer(address: Long, capacity: Int): ByteBuffer {
        require(capacity >= 0)
        return directByteBufferConstructor.newInstance(address, capacity) as ByteBuffer
    }

    override fun closeDirectBuffer(buffer: ByteBuffer) {
        if (!buffer.isDirect) return
        // Slices and duplicates have no cleaner: the memory belongs to the buffer they came from.
        (buffer as DirectBuffer).cleaner()?.clean()
    }

    override fun isDirectMemoryPageAligned(): Boolean = VM.isDirectMemoryPageAligned()
}
