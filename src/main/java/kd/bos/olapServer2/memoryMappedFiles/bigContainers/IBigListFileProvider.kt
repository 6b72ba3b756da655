package kd.bos.olapServer2.memoryMappedFiles.bigContainers

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferResource

/**
 * The numbered files of one big list: files lists those that exist, ordered by number, and
 * increment names the next one.
 */
interface IBigListFileProvider {

    fun create(fileName: String, isReadonly: Boolean): IByteBufferResource

    fun increment(): FileEntry

    val files: List<FileEntry>
}
