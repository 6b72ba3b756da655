package kd.bos.olapServer2.memoryMappedFiles

/**
 * Hands out head fields one after another. The file-type chars (two bytes each) take the first
 * field at offset 0; every added field starts where the previous one ends, with no padding.
 */
class HeadFieldCollectionBuilder private constructor(val fileType: String) {

    val fileTypeField: FileHeadField = FileHeadField(0L, fileType.length * 2L)

    private var _nextOffset: Long = fileTypeField.nextOffset

    fun add(size: Long): FileHeadField {
        require(size >= 0)
        val field = FileHeadField(_nextOffset, size)
        _nextOffset = field.nextOffset
        return field
    }

    fun addByte(): FileHeadField = add(1L)

    fun addShort(): FileHeadField = add(2L)

    fun addInt(): FileHeadField = add(4L)

    fun addLong(): FileHeadField = add(8L)

    companion object {
        fun build(fileType: String): HeadFieldCollectionBuilder {
            require(fileType.isNotEmpty())
            return HeadFieldCollectionBuilder(fileType)
        }
    }
}
