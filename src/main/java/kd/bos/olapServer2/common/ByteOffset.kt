package kd.bos.olapServer2.common

// Packs a file index (upper bits) and a 32-bit offset within that file (lower bits) into one Long.
@JvmInline
internal value class ByteOffset private constructor(private val data:Long){
    companion object {
        private const val offsetMark = 0xFFFFFFFFL

        @JvmStatic
        fun create(fileIndex: FileIndex, offset: Long): ByteOffset {
            // Offset must fit in 32 bits, or it would spill into the file index bits.
            require(offset in 0L..UInt.MAX_VALUE.toLong())
            return ByteOffset((fileIndex.value.toLong() shl 32) or offset)
        }
    }

    /**
     * Only the low 16 bits of the upper half are kept, e.g. file 2, offset 16 gives 0x200000010.
     */
    val fileIndex get() = FileIndex((this.data ushr 32).toShort().toUShort())

    val offset get() = this.data and offsetMark
}
