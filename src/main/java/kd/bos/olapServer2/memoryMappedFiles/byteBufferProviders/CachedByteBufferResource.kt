/*
 * Implements a resource whose head and content live in a pool item from CachedByteBufferProvider
 * rather than in a named file. The item is borrowed lazily on the first open or content mapping
 * and kept in _source, together with the head size it was created with. Content buffers are mapped
 * from that item starting at the head size and cached until a larger size is requested. When a
 * request exceeds the pool's memory threshold and the item is memory-backed, the data is copied
 * into a temp-file item that replaces it.
 */
package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection

class CachedByteBufferResource(private val provider : CachedByteBufferProvider) : IByteBufferResource {
    private var _source: ResourceCacheItem? = null
    private var _isClosed=false
    //尽量减少IHeadFieldCollection.nextOffset调用
    private var _headSize:Long = -1
    private var _contentBuffer:IByteBuffer?=null

    //小于0就抛异常
    private val headSize:Long get(){
        return if(_headSize<0) throw NotSupportedException() else _headSize
    }

    private fun getSource(headSize:Long) : ResourceCacheItem{
        require(!_isClosed)
        var source = _source
        if(source==null){
            source = provider.getOrCreate(headSize)
            _headSize=headSize
            _source = source
        }
        return source
    }

    override fun open(headFields: IHeadFieldCollection): IByteBuffer {
        val headSize = headFields.nextOffset
        val source=getSource(headSize)
        val buffer=source.mapFileHeadBuffer(headSize)
        headFields.initFile(buffer)
        return buffer
    }

    override val isReadOnly: Boolean
        get() = false

    override val length: Long
        get() {
            // This is zero until a pool item has been borrowed.
            return _source?.validFileLength ?: 0
        }

    override val contentBuffer: IByteBuffer
        get() = mapContentBuffer(0)

    private fun mapContentBuffer(minSize: Long) : IByteBuffer {
        val oldBuffer = _contentBuffer
        // With minSize 0, as the contentBuffer getter passes, any cached buffer is reused.
        if(oldBuffer!=null && oldBuffer.capacity>=minSize){
            return  oldBuffer
        }
        //使用current值,避免多次访问_source字段
        var currentSource = _source
        // headSize is read before getSource, so open must already have set a non-negative head
        // size; otherwise the getter throws NotSupportedException.
        val position=headSize
        //新需求保持的buffer大小超过内存切换阈值, 就切换到文件
        //当前必须使用该块内存时才切换到文件
        currentSource = if(minSize>ByteBufferResourcePool.memorySwitchToFileByteSize && currentSource!=null && currentSource.isMemoryCache){
             switchToFile(currentSource)
        }else{
            getSource(headSize)
        }

        val newBuffer = currentSource.mapContentBuffer(position,minSize)
        _contentBuffer=newBuffer
        return newBuffer
    }

    private fun switchToFile(currentSource: ResourceCacheItem) : ResourceCacheItem{
        //将内存数据拷贝到文件中, 并将内存缓存的资源释放掉
        val tempFileSource = provider.getOrCreateTempFile() ?: return currentSource
        val oldBuff = currentSource.mapContentBuffer(0,currentSource.contentBufferSize)
        val newBuff = tempFileSource.mapContentBuffer(0,currentSource.contentBufferSize)
        newBuff.copy(0,oldBuff)
        //若headsize==0则表示mapHead未调用过,也就是说最好也只有一个mapContent调用过,可以立马释放
        if(headSize==0L){
            provider.release(currentSource)
        }
        _source = tempFileSource
        return tempFileSource
    }

    override fun resize(minSize: Long): IByteBuffer {
        return mapContentBuffer(minSize)
    }

    override fun force() {
        _source?.run {
            force()
        }
    }

    override fun toString(): String {
        return "CachedByteBufferResource : $_source"
    }
}
