/*
 * Stores BigInteger keys as fixed-width hash-map entries in a growable byte buffer. Each entry
 * holds a hashcode long, a next long and a value field of maxByteSize bytes. The base class reads
 * and appends entries through readCore and addValue, while getValue reads only the value field of
 * an entry found by index. An entry cannot be changed once written.
 */
package kd.bos.olapServer2.memoryMappedFiles

import java.math.BigInteger

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MutableListBigIntegerEntry(metadata: IListMetadata, res: IDynamicByteBufferResource, maxByteSize: Int) : AbstractMutableListEntryInRow<BigInteger, BigIntegerEntry>(metadata, res) {
    /**
     * Scratch array reused by every read and write; its length is the stored width of every value.
     */
    private val _valueCache: ByteArray = ByteArray(maxByteSize)

    override val entryBytes: Long
        get() = 8 + 8 + _valueCache.size.toLong()

    override fun readCore(pos: Long, hashcode: Long, next: Long): BigIntegerEntry {
        buffer.getByteArray(pos + 16, _valueCache)
        return BigIntegerEntry(hashcode, next, BigInteger(_valueCache))
    }

    override fun getValue(index: Long): BigInteger {
        // Finds the value field from the index directly and skips the hashcode and next fields.
        buffer.getByteArray(index * entryBytes + 16, _valueCache)
        return BigInteger(_valueCache)
    }

    override fun createEntry(key: BigInteger, hashcode: Long, next: Long): BigIntegerEntry {
        return BigIntegerEntry(hashcode, next, key)
    }

    override fun addValue(pos: Long, value: BigIntegerEntry) {
        buffer.putLong(pos, value.hashCode)
        buffer.putLong(pos + 8, value.next)

        val byteArray = value.value.toByteArray()
        // A value needing more bytes than maxByteSize is rejected before anything is written.
        require(_valueCache.size >= byteArray.size)
        // Right-aligns the big-endian two's-complement bytes and sign-extends the free leading
        // bytes, so BigInteger(_valueCache) gives back the same number: with maxByteSize 4, -2 is
        // [FE] and is stored as FF FF FF FE.
        var i = _valueCache.size - 1
        for (j in byteArray.size - 1 downTo 0) {
            _valueCache[i--] = byteArray[j]
        }
        if (value.value.signum() < 0) {
            _valueCache.fill((-1).toByte(), 0, i + 1)
        } else {
            _valueCache.fill(0.toByte(), 0, i + 1)
        }
        buffer.putByteArray(pos + 16, _valueCache)
    }

    override fun updateValue(pos: Long, value: BigIntegerEntry) {
        throw NotSupportedException()
    }
}
