package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.io.OutputStream

/**
 * A value that writes itself as bytes. dataTypeFlag (0..14) tells the decoder what the bytes are;
 * minCapacity is the byte count expected, to size the output up front.
 */
interface IBoxedOutputStream {

    val dataTypeFlag: Short

    val minCapacity: Int

    fun write(stream: OutputStream)
}
