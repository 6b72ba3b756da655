package kd.bos.olapServer2.memoryMappedFiles.minListIntV3

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableListLong
import kd.bos.olapServer2.memoryMappedFiles.IValidListMetadata
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource

class MinMutableListLargeByteOffset(metadata: IValidListMetadata,
                                    private val res: IDynamicByteBufferResource
) : MinImmutableListLargeByteOffset(metadata, res), IMutableListLong, Flushable {
    // Values must fit in 48 bits; the extra 2 bytes leave room for the 8-byte write of the last 6-byte entry.
    override fun add(value: Long): Long {
        // Rejects any value that has a bit set at position 48 or above.
        require(value >= 0 && value and 0x7FFF000000000000 == 0L)
        val index = validCount
        // For example, index 9 needs 62 bytes: 60 bytes for ten entries plus 2 spare.
        if (buffer.capacity < (index + 1) * 6 + 2)
            buffer = res.resize((index + 1) * 6 + 2)
        buffer.putLong(index * 6, value)
        validCount++
        return start + index
    }

    override fun flush() {
        // validCount is written to metadata only here.
        metadata.validCount = validCount
    }
}
