/*
 * Hands out byte buffer resources that are backed by a shared ByteBufferResourcePool instead of
 * named files. Each resource from create borrows pool items through getOrCreate or
 * getOrCreateTempFile. Every borrowed item is pushed onto a lock-free stack, so close can return
 * everything still borrowed in one call, while release returns a single item early. Name-based
 * file operations do nothing, report empty or absent, or throw NotSupportedException.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.collections.LockFreeStack
import kd.bos.olapServer2.common.NotSupportedException

/**
 * 通过缓存池创建与分配资源. 使用完毕后必须调用close方法回收缓存池资源.
 */
class CachedByteBufferProvider(private val pool : ByteBufferResourcePool) : IByteBufferProvider {
    private val _borrowedItems = LockFreeStack<ResourceCacheItem>()

    override fun create(name : String, isReadonly: Boolean): IByteBufferResource {
        return CachedByteBufferResource(this)
    }

    fun getOrCreate(headSize : Long) : ResourceCacheItem {
        val item=pool.getOrCreate(headSize)
        _borrowedItems.push(item)
        return item
    }

    /**
     * The pool may return null when no temp file is available, and only non-null items are
     * tracked.
     */
    fun getOrCreateTempFile() : ResourceCacheItem?{
        val item=pool.getOrCreateTempFile()
        if(item!=null){
            _borrowedItems.push(item)
        }
        return item
    }

    /**
     * The item is matched by identity (===), so an equal but distinct item is left on the stack.
     */
    fun release(item: ResourceCacheItem){
        _borrowedItems.gc(
            {_item -> item === _item},
            {
                pool.release(item)
            }
        )
    }

    override fun createFolder(relativePath: String) {

    }

    override fun listFiles(relativePath: String): Array<String> {
        return emptyArray()
    }

    override fun listFolder(relativePath: String): Array<String> {
        return emptyArray()
    }

    override fun exist(name : String) : Boolean{
        return false
    }

    override fun delete(name : String){
        throw NotSupportedException()
    }

    override fun rename(oldName: String, newName: String): Boolean {
        throw NotSupportedException()
    }

    override fun copy(oldName: String, newName: String, overwrite: Boolean) {
        throw NotSupportedException()
    }

    override fun close() {
        pool.release(_borrowedItems)
    }
}
