/*
 * Encodes a BigInteger into a byte array and decodes it again. The low 63 bits are always written
 * as an 8-byte little-endian long, followed by the remaining high bits in as few little-endian
 * bytes as they need. The reader takes the total length and rebuilds the value by OR-ing the two
 * parts.
 */
package kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData

import java.math.BigInteger

import kd.bos.olapServer2.common.toLongNoNegative
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.Bits

object BytesTransform {
    private const val firstLongMark = Long.MAX_VALUE;


    fun writeZipBigInteger(value: BigInteger, buffer: ByteArray, start: Int): Int {
        // Masking with Long.MAX_VALUE keeps the low 63 bits and leaves the stored long
        // non-negative.
        val firstLong = value.toLong().and(firstLongMark);
        val integer = value.shiftRight(63);
        val secondLong = integer.toLong();
        // Values below 2^63 need only the 8 bytes. For 2^63, firstLong is 0 and secondLong is 1,
        // which takes 9 bytes.
        return if (secondLong == 0L) {
            Bits.putLongL(firstLong, buffer, start);
            8;
        } else {
            Bits.putLongL(firstLong, buffer, start);
            8 + writeZipLong(secondLong, buffer, start + 8);
        }
    }

    fun readZipBigInteger(buffer: ByteArray, start: Int, len: Int): BigInteger {
        val firstLong = BigInteger.valueOf(Bits.getLongL(buffer, start));
        // A len of 8 leaves zero extra bytes, so the high part is 0.
        val secondLong = BigInteger.valueOf(readZipLong(buffer, start + 8, len - 8));
        val integer = secondLong.shiftLeft(63);
        return firstLong.or(integer);
    }

    private fun writeZipLong(value: Long, buffer: ByteArray, start: Int): Int {
        var index = start;
        var v = value;
        // Bytes are written low byte first, and the loop stops once the remaining bits are zero.
        while (v > 0) {
            buffer[index++] = v.toByte();
            v = v shr 8;
        }
        return index - start;
    }

    private fun readZipLong(buffer: ByteArray, start: Int, len: Int): Long {
        var result = 0L;
        for (i in 0 until len) {
            result = result or (buffer[start + i].toLongNoNegative() shl (8 * i))
        }
        return result
    }
}
