package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer

/**
 * A file without head: the content starts at byte 0, so there is nothing to write or check.
 */
object EmptyHeadFieldCollection : IHeadFieldCollection {

    override val fileType: String get() = ""

    override val nextOffset: Long get() = 0L

    override fun initFile(fileHeadBuffer: IByteBuffer) {
        // no head bytes
    }

    override fun checkFile(fileHeadBuffer: IByteBuffer) {
        // no head bytes
    }
}
