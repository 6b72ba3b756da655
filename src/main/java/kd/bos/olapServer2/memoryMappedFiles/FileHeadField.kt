package kd.bos.olapServer2.memoryMappedFiles

/**
 * One field of a file head: size bytes starting at offset. The next field starts at nextOffset.
 */
class FileHeadField(val offset: Long, val size: Long) {

    val nextOffset: Long get() = offset + size

    override fun toString() = "offset: $offset, size: $size"
}
