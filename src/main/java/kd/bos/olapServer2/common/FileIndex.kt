/*
 * Wraps a file index as an unsigned 16-bit value; create rejects anything outside 0..65535.
 */
package kd.bos.olapServer2.common

@JvmInline
value class FileIndex private constructor(private val data: UShort) {
    val intIndex: Int
        get() = data.toInt()

    companion object {
        @JvmStatic
        fun create(fileIndex: Int) : FileIndex {
            require(fileIndex in 0x0 .. 0xffff)
            return FileIndex(fileIndex.toUShort())
        }
    }
}
