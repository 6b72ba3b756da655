/*
 * Subclasses build per-thread resources in createThreadResource, and the base class records each
 * one under the _resources lock, so threads may create them concurrently. close is the one place
 * the recorded resources are released.
 */
package kd.bos.olapServer2.computingEngine

import java.io.Closeable

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.CachedByteBufferProvider
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.tempStorages.TempCubeStorage

/**
 * 计算时的临时存储空间：临时立方体存储建立在从资源池取得的缓冲上，关闭时一并释放。
 * 每个计算线程通过 createComputingResource 得到自己独占的资源。
 */
internal abstract class AbstractComputingWorkspace<TRes : Closeable>(cube: Cube, resourcePool: ByteBufferResourcePool) : Closeable {
    protected val bufferProvider = CachedByteBufferProvider(resourcePool)
    protected val tempCubeStorage = TempCubeStorage(cube, bufferProvider)
    private val _resources = ArrayList<TRes>()
    private var _isClosed = false

    /**
     * 已创建的线程资源个数。
     */
    protected val resourceCount: Int
        get() = synchronized(_resources) { _resources.size }

    protected abstract fun createThreadResource(): TRes

    fun createComputingResource(): TRes {
        // The resource is built outside the lock, so a slow construction does not block other
        // threads; only the list add is synchronized.
        val resource = createThreadResource()
        synchronized(_resources) {
            _resources.add(resource)
        }
        return resource
    }

    /**
     * 先关闭各线程资源，再释放缓冲；重复调用不做任何事。
     */
    override fun close() {
        if (_isClosed) return
        _isClosed = true
        try {
            synchronized(_resources) {
                _resources.forEach { it.close() }
                _resources.clear()
            }
        } finally {
            // In finally, so the buffer provider is closed even when closing a thread resource
            // throws.
            bufferProvider.close()
        }
    }
}
