/*
 * Defines the common head of a memory-mapped file: a type-name field, a one-byte format version
 * and a long version counter, with offsets taken from the builder. initFile writes the type name
 * as two-byte chars, the default format version and a zero counter. checkFile reads them back and
 * throws when the name or the format byte differs. A subclass that adds fields after versionField
 * must override lastField so that nextOffset points past them.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBuffer
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getRuntimeException

abstract class AbstractHeadFieldCollection(builder: HeadFieldCollectionBuilder) : IHeadFieldCollection {

    override val fileType = builder.fileType

    open val defaultFileTypeVersion: Byte get() = 1

    val fileTypeField = builder.fileTypeField
    val fileTypeVersionField = builder.addByte()
    val versionField = builder.addLong()

    override val nextOffset: Long get() = lastField.nextOffset

    open val lastField: FileHeadField get() = versionField

    override fun initFile(fileHeadBuffer: IByteBuffer) {

        var index = fileTypeField.offset
        fileType.forEach {
            fileHeadBuffer.putChar(index, it)
            // Each char takes two bytes, so the name fills fileType.length * 2 bytes from the
            // field offset.
            index+=2
        }

        index = fileTypeVersionField.offset

        fileHeadBuffer.putByte(index, defaultFileTypeVersion)

        index = versionField.offset

        fileHeadBuffer.putLong(index, 0)
    }

    override fun checkFile(fileHeadBuffer: IByteBuffer) {

        var index = fileTypeField.offset
        fileType.forEach {
            val c = fileHeadBuffer.getChar(index)
            if (c == it) {
                index += 2
            } else
                throw Res.abstractMetadataException_1.getRuntimeException(fileType)
        }

        index = fileTypeVersionField.offset
        val fv = fileHeadBuffer.getByte(index)
        checkSupportedFileTypeVersion(fv)
    }

    /**
     * This is overridable so a subclass can accept other format bytes; by default only an exact
     * match with defaultFileTypeVersion passes.
     */
    protected open fun checkSupportedFileTypeVersion(fileTypeVersion:Byte) {
        if(fileTypeVersion != defaultFileTypeVersion){
            throw Res.abstractMetadataException_2.getRuntimeException(fileTypeVersion,defaultFileTypeVersion)
        }
    }
}
