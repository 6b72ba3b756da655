package kd.bos.olapServer2.memoryMappedFiles.dynamicData

import java.nio.ByteBuffer
import java.nio.ByteOrder

import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.EncodingVersion
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.Encoding as EncodingV2

/**
 * The value encoding of redo records of versions 0 to 2 (DMLRecord, DMLRecordV2), the forerunner
 * of concurrentDynamicData.Encoding. No file of this program writes it any more; its layout is
 * read as the int form of the V2 number layout:
 *
 * - a compact value is a 31-bit int: bit 30 the sign (set for negative), bits 28-29 the scale,
 *   bits 0-27 the magnitude;
 * - any other value is the V2 zip long (8 bytes, little endian), which holds short values and
 *   their length (bits 48-55) itself, followed by the heap bytes of a longer value.
 */
class Encoding {
    private val encodingV2 = EncodingV2(EncodingVersion.V2)

    fun decode(zipInt: Int): Double {
        val magnitude = (zipInt and 0xFFFFFFF).toDouble()
        val scale = (zipInt ushr 28) and 3
        val value = if (scale == 0) magnitude else magnitude / Math.pow(10.0, scale.toDouble())
        return if ((zipInt and (1 shl 30)) != 0) -value else value
    }

    fun decode(bytes: ByteArray, len: Int): Any? {
        val zipLong = ByteBuffer.wrap(bytes, 0, Long.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN).long
        val heapLen = len - Long.SIZE_BYTES
        return if (heapLen == 0) encodingV2.decode(zipLong, ((zipLong ushr 48) and 0xFF).toInt()) else encodingV2.decode(zipLong, bytes.copyOfRange(Long.SIZE_BYTES, len), heapLen)
    }
}
