/*
 * Wraps a native address and capacity so that releasing them happens at most once. Two private
 * subclasses exist: file handles unmap their region, and memory handles release nothing. Instances
 * are created only through the companion factories.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import java.io.Closeable

internal abstract class SafeHandle private constructor(val address: Long, val capacity: Long) : Closeable {
    private var _isClosed = false;
    val isClosed: Boolean
        get() = _isClosed

    /**
     * The unlocked check skips the lock after a close. The second check under the lock makes sure
     * only one caller runs closeCore.
     */
    override fun close() {
        if (_isClosed) {
            return
        }
        synchronized(this) {
            if (!_isClosed) {
                _isClosed = true;
                closeCore();
            }
        }
    }

    protected abstract fun closeCore()

    companion object {
        fun createFileSafeHandle(address: Long, capacity: Long): SafeHandle = MappedFileHandle(address, capacity)


        fun createMemorySafeHandle(address: Long, capacity: Long): SafeHandle =
            MappedMemoryHandle(address, capacity)
    }

    private class MappedFileHandle(address: Long, capacity: Long) : SafeHandle(address, capacity) {
        override fun closeCore() {
            // The unmap method is invoked reflectively with a null receiver. A negative address
            // skips it.
            if (address >= 0) {
                Bits.unmapMethod.invoke(null, address, capacity)
            }
        }
    }

    private class MappedMemoryHandle(address: Long, capacity: Long) : SafeHandle(address, capacity) {
        override fun closeCore() {
        }
    }
}
