/*
 * Holds a list of 16-byte boot records, each a packed version-and-count long followed by an offset
 * long. readValue returns views that read and write the buffer on every access rather than copies,
 * so changes made through them land in the record at once. Changing a record's version through its
 * view also bumps this list's own version.
 */
package kd.bos.olapServer2.memoryMappedFiles

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IDynamicByteBufferResource
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IOffsetMetadata
import kd.bos.olapServer2.tools.Res

class MutableListMetaBoot(metadata: IListMetadata, res: IDynamicByteBufferResource)
    : AbstractMutableList<Pair<IListMetadata, IOffsetMetadata>>(metadata, res) {
    override val entryBytes: Long
        get() = 16

    override fun readValue(pos: Long): Pair<IListMetadata, IOffsetMetadata> {
        return ListMetadata(pos) to OffsetMetadata(pos + 8)
    }

    override fun addValue(pos: Long, value: Pair<IListMetadata, IOffsetMetadata>) {
        val count = value.first.count
        require(count in 0..0xFFFFFFFFFFFFL) { Res.format(Res.commonException_2, count, 0xFFFFFFFFFFFFL) }
        val version = value.first.version
        // Version takes the top 16 bits and count the low 48: version 3 with count 10 gives
        // 0x000300000000000A.
        val newValue = ((version and 0xFFFF) shl 48) or (count and 0xFFFFFFFFFFFF)
        buffer.putLong(pos, newValue)
        buffer.putLong(pos + 8, value.second.offset)
    }

    override fun updateValue(pos: Long, value: Pair<IListMetadata, IOffsetMetadata>) {
        throw NotSupportedException()
    }

    val version: Long get() = metadata.version

    /**
     * Boot ids are kept as Int by the callers.
     */
    operator fun get(index: Int): Pair<IListMetadata, IOffsetMetadata> = get(index.toLong())

    private inner class ListMetadata internal constructor(val countFieldIdx: Long) : IListMetadata {

        override var count: Long
            get() {
                return buffer.getLong(countFieldIdx) and 0xFFFFFFFFFFFF
            }
            set(value) {
                require(value in 0..0xFFFFFFFFFFFFL) { Res.format(Res.commonException_2, value, 0xFFFFFFFFFFFFL) }
                val old = buffer.getLong(countFieldIdx)
                // Clears only the count bits, so the version held in the high bits survives.
                val newValue = (old and 0xFFFFFFFFFFFF.inv()) or value
                buffer.putLong(countFieldIdx, newValue)
            }

        override var version: Long
            get() = buffer.getLong(countFieldIdx) ushr 48 and 0xFFFF
            set(value) {
                require(value > 0)
                val old = buffer.getLong(countFieldIdx)
                // Only the low 16 bits are kept, so a version of 65537 reads back as 1.
                val newValue = ((value and 0xFFFF) shl 48) or (old and 0xFFFFFFFFFFFF)
                buffer.putLong(countFieldIdx, newValue)
                // Passes each record change on to the boot list's own version.
                metadata.version = metadata.version + 1
            }
    }

    private inner class OffsetMetadata internal constructor(private val offsetFieldIdx: Long) : IOffsetMetadata {
        override var offset: Long
            get() = buffer.getLong(offsetFieldIdx)
            set(value) {
                buffer.putLong(offsetFieldIdx, value)
            }
    }
}
