package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * Describes the head of a file: nextOffset is its byte size, initFile writes a new head and
 * checkFile validates an existing one.
 */
interface IHeadFieldCollection {

    val fileType: String

    val nextOffset: Long

    fun initFile(fileHeadBuffer: IByteBuffer)

    fun checkFile(fileHeadBuffer: IByteBuffer)
}
