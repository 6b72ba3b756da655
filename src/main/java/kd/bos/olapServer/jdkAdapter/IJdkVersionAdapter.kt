package kd.bos.olapServer.jdkAdapter

import java.nio.ByteBuffer
import java.nio.channels.FileChannel

import kd.bos.olapServer2.tools.Res

/**
 * The JDK internals that the memory mapped files need, behind one interface per JDK version.
 */
interface IJdkVersionAdapter {

    /**
     * Maps size bytes of the file from position and returns the address of the mapping. mode is
     * 0 read-only, 1 read-write, 2 private. The mapping is freed by unmapping address and size.
     */
    fun mapFile(channel: FileChannel, mode: Int, position: Long, size: Long): Long

    /**
     * A direct buffer over capacity bytes at address. It does not own the memory.
     */
    fun createNioByteBuffer(address: Long, capacity: Int): ByteBuffer

    /**
     * Frees the memory or mapping that a direct buffer owns at once, without waiting for the GC.
     */
    fun closeDirectBuffer(buffer: ByteBuffer)

    fun isDirectMemoryPageAligned(): Boolean

    companion object {
        fun createJdkVersionAdapter(): IJdkVersionAdapter {
            val version = Runtime.version().feature()
            // FileChannelImpl.map0 takes (prot, position, length, isSync) from JDK 14 on.
            if (version >= 14) {
                return Jdk17Adapter()
            }
            throw Res.getNotSupportedException(Res.commonException_10, System.getProperty("java.version"))
        }
    }
}
