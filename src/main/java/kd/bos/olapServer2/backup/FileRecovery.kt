/*
 * Restores one backed-up file under the cube directory. The inherited relativePath is split on
 * either slash, and the result must resolve strictly inside cubePath. Each missing parent
 * directory is then created, and the last segment receives the decoded data through writeToFile.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder

import java.io.DataInputStream
import java.io.IOException

import kd.bos.olapServer2.common.Paths

class FileRecovery(
    inputStream: DataInputStream,
    private val cubePath: String,
    fileVersion: Int
) :
    BaseRecovery(inputStream, fileVersion), IRecoveryItem {


    override fun recovery(decoder: Decoder) {
        val relativePaths = relativePath.splitPath()
        val basePath = java.nio.file.Paths.get(cubePath).toAbsolutePath().normalize()
        val targetPath = java.nio.file.Paths.get(basePath.toString(), *relativePaths).normalize()
        // Rejects a path that normalizes to the cube root itself or escapes it, for example
        // "../x.dat". An empty path gives no segments, so it also fails here before the array is
        // indexed.
        if (targetPath == basePath || !targetPath.startsWith(basePath)) {
            throw IOException("Invalid entry path: $relativePath")
        }
        var pathObj = Paths.get(cubePath)
        // Creates every segment except the last as a directory, one level at a time, parent before
        // child, because mkdir only makes one level.
        for (i in 0 until relativePaths.size - 1) {
            pathObj = Paths.get(pathObj.toString(), relativePaths[i])
            val dir = Paths.toFile(pathObj.toAbsolutePath().toString())
            if (!dir.exists()) dir.mkdir()
        }
        writeToFile(decoder, Paths.toFile(pathObj.toString(), relativePaths[relativePaths.size - 1]))
    }

    /**
     * Splits on '/' or '\\', so "a/b\\c" gives [a, b, c]. Text after the last separator becomes
     * the final segment.
     */
    private fun String.splitPath(): Array<String> {
        var lastSplitIndex = 0
        val returnValue = ArrayList<String>()
        for (currentIndex in 0 until this.length) {
            val chs = this[currentIndex]
            if (chs == '/' || chs == '\\') {
                if (currentIndex > lastSplitIndex) {
                    val value = this.substring(lastSplitIndex, currentIndex)
                    returnValue.add(value)
                    lastSplitIndex = currentIndex + 1
                }
            }
        }
        if (this.length > lastSplitIndex) {
            returnValue.add(this.substring(lastSplitIndex, this.length))
        }
        return returnValue.toTypedArray()
    }
}
