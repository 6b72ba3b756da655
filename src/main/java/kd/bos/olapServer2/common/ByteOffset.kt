package kd.bos.olapServer2.common

// Packs a file index (upper bits) and a 32-bit offset within that file (lower bits) into one Long.
@JvmInline
value class ByteOffset(private val data:Long){
    companion object {
        private const val offsetMark = 0xFFFFFFFFL

        /**
         * Returns the packed Long; ByteOffset(packed) reads the parts back.
         */
        @JvmStatic
        fun create(fileIndex: FileIndex, offset: Long): Long {
            // Offset must fit in 32 bits, or it would spill into the file index bits.
            require(offset in 0L..UInt.MAX_VALUE.toLong())
            return (fileIndex.intIndex.toLong() shl 32) or offset
        }
    }

    /**
     * Only the low 16 bits of the upper half are kept, e.g. file 2, offset 16 gives 0x200000010.
     */
    val fileIndex get() = FileIndex.create((this.data ushr 32).toShort().toUShort().toInt())

    val offset get() = this.data and offsetMark
}
