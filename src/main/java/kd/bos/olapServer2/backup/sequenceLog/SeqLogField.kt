/*
 * Describes one field of a text sequence-log record: its name, its position, its value type and a
 * default value. When no explicit default is given, the default is chosen by type.
 */
package kd.bos.olapServer2.backup.sequenceLog

/**
 * @title Description 定义SeqLogRecordTextReaderWriter的字段
 */
class SeqLogField(val name: String, val position: Int,
                  val valueType: FieldValueType, private val explicitDefault: Any?) {
    constructor(name: String, position: Int, valueType: FieldValueType) : this(name, position, valueType, null)

    val defaultValue: Any
        get() = explicitDefault ?: when (valueType) {
            FieldValueType.String -> ""
            FieldValueType.LongDecimal -> -1L
            FieldValueType.LongHexadecimal -> -1L
            FieldValueType.Stream -> InputStreamSpliterator.NullInputStream
        }
    enum class FieldValueType {
        String, LongDecimal, LongHexadecimal, Stream
    }
    companion object {
        /**
         * For example, fields named a and b produce the bytes of "a, b\n".
         */
        fun toHead(fields:Array<SeqLogField>) = fields.joinToString(postfix = "\n",transform = { it.name }).toByteArray()
    }
}
