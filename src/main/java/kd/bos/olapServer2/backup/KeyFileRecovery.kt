/*
 * Holds one recovered ".keys" entry. The decoded data goes to a temp file that is created lazily
 * on the first filePath access, and close deletes that file. dimensionName drops the last five
 * characters of relativePath. partitionName takes the parent path, or else the text before the
 * first backslash, or else an empty string.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.Closeable
import java.io.DataInputStream
import java.io.File

import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.Paths

class KeyFileRecovery(
    inputStream: DataInputStream,
    fileVersion: Int
) :
    BaseRecovery(inputStream, fileVersion), Closeable {

    private var tempFile: File? = null

    /**
     * Created on first access and reused afterwards, so writeToTemp and later reads use the same
     * file.
     */
    val filePath: File
        get() {
            if (tempFile == null) {
                tempFile = ITempFolder.createTempFile(relativePath, "")
            }
            return tempFile!!
        }

    fun writeToTemp(decoder: Decoder) {
        writeToFile(decoder, filePath)
    }

    val dimensionName: String
        get() {
            // strip the ".keys" extension
            val dimensionName =
                relativePath.substring(0, relativePath.length - 5)
            return dimensionName
        }


    override fun close() {
        tempFile?.delete()
    }

    val partitionName: String
        get() {
            val dimensionPath = Paths.get(relativePath)
            var partitionName = dimensionPath.parent
            if (partitionName != null) {
                return partitionName.toString()
            }
            // When no parent is found, a backslash path such as "p1\\dim.keys" still yields "p1".
            if(relativePath.contains(windowFileSplit)){
                return relativePath.split(windowFileSplit).get(0)
            }
            return ""
        }

    companion object {
        private val windowFileSplit = '\\'
    }


}
