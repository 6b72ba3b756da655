/*
 * Appends log data to a file, writing the optional head only when the file is empty on opening. It
 * accepts byte buffers, byte arrays and files, plus iterables of these. Iterables are walked
 * recursively with nulls skipped, and any other type throws NotSupportedException.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.Closeable
import java.io.File
import java.nio.ByteBuffer

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.safeInputStream

class SeqLogFileWriter(file: File, private val fileHead: Any?) : Closeable {

    private val output = Paths.createOutputStream(file, true)

    private val channel = output.channel

    init {
        // Checking the length keeps the head from being written again when an existing file is
        // reopened for appending.
        if (file.length() == 0L) {
            writeHead()
        }
    }

    private fun writeHead() {
        fileHead?.also { write(it) }
    }

    fun write(cmdData: Any) {
        when (cmdData) {
            is ByteBuffer -> write(cmdData)
            is Iterable<*> -> write(cmdData)
            is File -> write(cmdData)
            is ByteArray -> write(cmdData)
            else -> throw NotSupportedException()
        }
    }

    private fun write(items: Iterable<*>) {
        items.forEach { it ?: return@forEach; write(it) }
    }

    private fun write(value: ByteArray) {
        output.write(value)
    }

    private fun write(value: ByteBuffer) {
        channel.write(value)
        BigStreamCache.release(value)
    }

    private fun write(file: File) {
        val len = file.length()
        file.safeInputStream().use {
            // Copies len bytes of the source file into this channel at its current position, and
            // the source file is deleted once the copy is done.
            channel.transferFrom(it.channel, channel.position(), len)
        }
        file.delete()
    }

    fun flush() {
        output.flush()
    }

    override fun close() {
        channel.close()
        output.close()
    }

}
