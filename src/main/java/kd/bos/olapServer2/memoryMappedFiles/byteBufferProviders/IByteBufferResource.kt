package kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders

import kd.bos.olapServer2.memoryMappedFiles.IHeadFieldCollection

/**
 * A file (or cached memory) made of a head followed by the content. open maps the head, writes it
 * when the file is new and checks it otherwise; the content starts right after the head.
 */
interface IByteBufferResource : IDynamicByteBufferResource {

    fun open(headFields: IHeadFieldCollection): IByteBuffer

    val isReadOnly: Boolean

    /**
     * Byte length of the file, head included.
     */
    val length: Long

    /**
     * Writes the changed bytes through to the storage.
     */
    fun force()
}
