/*
 * Keeps a long-to-long map on disk as an index file and a data container in one folder of the byte
 * buffer provider. get and set go straight to a MutableSparseMapLong2Long built over both
 * resources. clear can swap in fresh data storage when it has grown large, while keeping the same
 * index resource. delete removes the index file, every matching data file and the folder.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.BigListFileProvider
import kd.bos.olapServer2.memoryMappedFiles.bigContainers.MutableBigFullSegmentContainer
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableRecyclableMapLong2Long @JvmOverloads constructor(private val provider: IByteBufferProvider, private val relativePath: String = tidMapFolder) : IMutableMapLong2Long {
    private val indexRes: IDynamicByteBufferResource
    /**
     * proxy and dataRes are replaced together, so the proxy wraps the current data resource.
     */
    private var proxy: IMutableMapLong2Long
    private var dataRes: IDynamicByteBufferResource

    init {
        indexRes = MutableBigFullSegmentContainer(BigListFileProvider.create(this.provider, this.relativePath, tidFileName, tidIndexFileExt))
        dataRes = MutableBigFullSegmentContainer(BigListFileProvider.create(this.provider, this.relativePath, tidFileName, tidDataFileExt))
        proxy = MutableSparseMapLong2Long(indexRes, dataRes)
        this.provider.createFolder(this.relativePath)
    }


    override operator fun get(key: Long): Long {
        return proxy[key]
    }

    override operator fun set(key: Long, value: Long) {
        proxy.set(key, value)
    }

    override fun clear() {

        // Large data files are dropped and recreated instead of being reset in place
        if (dataRes.contentBuffer.capacity > 128 * 1024 * 1024) {
            // When the proxy is Flushable, pending writes are flushed before its data files are
            // deleted.
            if (proxy is Flushable) (proxy as Flushable).flush()
            // Every file whose name starts with tidFileName and ends with tidDataFileExt is
            // deleted, while the index file stays and is reused by the new proxy.
            for (fileName in provider.listFiles(relativePath)) {
                if (fileName.startsWith(tidFileName) && fileName.endsWith(tidDataFileExt)) {
                    provider.delete((Paths.get(relativePath, fileName).toString()))
                }
            }
            dataRes = MutableBigFullSegmentContainer(BigListFileProvider.create(this.provider, this.relativePath, tidFileName, tidDataFileExt))
            proxy = MutableSparseMapLong2Long(indexRes, dataRes)
        }
        // Runs in both cases, setting all index slots to -1 and starting an empty data array.
        proxy.clear()
    }

    fun delete() {
        val indexFilePath = Paths.get(relativePath, tidFileName + "." + tidIndexFileExt).toString()
        provider.delete(indexFilePath)
        for (fileName in provider.listFiles(relativePath)) {
            if (fileName.startsWith(tidFileName) && fileName.endsWith(tidDataFileExt)) {
                provider.delete((Paths.get(relativePath, fileName).toString()))
            }
        }
        provider.delete(relativePath)
    }

    companion object {
        const val tidMapFolder = "tidMap"
        const val tidFileName = "tid"
        const val tidIndexFileExt = "index"
        const val tidDataFileExt = "dat"
    }
}
