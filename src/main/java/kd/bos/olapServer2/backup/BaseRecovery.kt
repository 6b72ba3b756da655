/*
 * Restores one backed-up file from a stream. The constructor reads the entry header: a content
 * length whose layout depends on the file version, then a path length and a UTF-8 relative path.
 * Subclasses then call writeToFile, which LZMA-decodes the bytes that follow into a target file.
 * Each step reads the shared inputStream in turn, so the header must be read before any decoding.
 */
package kd.bos.olapServer2.backup

import SevenZip.Compression.LZMA.Decoder
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import kd.bos.olapServer2.common.safeOutputStream
import kd.bos.olapServer2.tools.Res
import kotlin.text.Charsets

/**
 * 文件内容恢复的基类.
 */
abstract class BaseRecovery(inputStream: DataInputStream, fileVersion: Int) {
    protected val inputStream: DataInputStream
    protected val contentLength: Long
    protected val pathLength: Int
    protected val relativePath: String

    init {
        this.inputStream = inputStream
        // Version 1 stores two ints: the first is read and dropped, and the second is widened to
        // Long. Versions 2 to 6 store one long, and any other version throws.
        contentLength = when (fileVersion) {
            1 -> {
                inputStream.readInt()
                inputStream.readInt().toLong()
            }
            2, 3, 4, 5, 6 -> {
                inputStream.readLong()
            }
            else -> throw Res.getRuntimeException(Res.cubeRecoveryException_6, fileVersion)
        }
        this.pathLength = inputStream.readInt()
        if (pathLength < 0) {
            throw java.lang.RuntimeException("$pathLength < 0")
        }
        // Reads up to pathLength bytes in chunks of at most 8192. A large declared length
        // therefore does not allocate its whole buffer up front; for example, 20000 takes at least
        // three reads.
        val path = readPathBytes(inputStream, pathLength)
        path.size.let {
            // readPathBytes stops early at end of stream and returns fewer bytes, so a truncated
            // path is caught here.
            if(it!= pathLength) {
                throw java.lang.RuntimeException("$it != $pathLength")
            }
        }
        this.relativePath = String(path, Charsets.UTF_8)
    }

    private fun readPathBytes(input: DataInputStream, length: Int): ByteArray {
        val chunkSize = minOf(length, 8192)
        val output = ByteArrayOutputStream(chunkSize)
        val buffer = ByteArray(chunkSize)
        var remaining = length
        while (remaining > 0) {
            val count = input.read(buffer, 0, minOf(remaining, buffer.size))
            if (count < 0) {
                break
            }
            output.write(buffer, 0, count)
            remaining -= count
        }
        return output.toByteArray()
    }

    protected fun writeToFile(decoder: Decoder, file: File) {
        BufferedOutputStream(file.safeOutputStream()).use { outputStream ->
            if (!decoder.Code(inputStream, outputStream, contentLength)) {
                throw RuntimeException(Res.commonException_1)
            }
            outputStream.flush()
        }
    }
}
