package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

/**
 * Content bytes that can grow. resize returns a buffer of at least minSize bytes, which replaces
 * contentBuffer; buffers taken before stay valid over their own range.
 */
interface IDynamicByteBufferResource {

    val contentBuffer: IByteBuffer

    fun resize(minSize: Long): IByteBuffer
}
