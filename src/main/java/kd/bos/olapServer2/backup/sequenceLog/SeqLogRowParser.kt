/*
 * Splits one row of bytes into fields by a separator byte, then decodes single fields as UTF-8
 * strings or as decimal or hexadecimal longs. parse must run before any getter, because it refills
 * the shared _cache and _size and rebuilds _fieldEndIndexes, which every getter reads. Each field
 * starts one byte past the end of the field before it. The companion builds the field array from a
 * header of comma-separated name or name:Type entries.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.InputStream
import kd.bos.olapServer2.tools.Res
import kotlin.io.readBytes
import kotlin.text.Charsets

class SeqLogRowParser(
    fields: Array<SeqLogField>,
    private val separator: Byte
) {
    /**
     * The buffer is reused for every row and doubles when full, so bytes past _size may belong to
     * an earlier row.
     */
    private var _cache = ByteArray(256)
    private var _size: Int = 0

    // A trailing stream field is not part of the row itself
    private val _fields: Array<SeqLogField> =
        if (fields.last().valueType == SeqLogField.FieldValueType.Stream)
            fields.copyOfRange(0, fields.size- 1)
        else
            fields

    /**
     * Slot i holds the exclusive end offset of field i, and the array grows when a row has more
     * separators than known fields.
     */
    private var _fieldEndIndexes = IntArray(_fields.size)

    fun parse(inputStream: InputStream): Boolean {
        readCache(inputStream)

        // Returns false when the stream was empty, and the indexes from the previous row are left
        // unchanged.
        return updateFieldEndIndexes()
    }

    private fun updateFieldEndIndexes(): Boolean {
        require(_size <= _cache.size)

        if (_size == 0) return false

        var fieldIndex = 0

        // For "a,b" with separator ',' and _size 3, field 0 ends at 1 and field 1 ends at 3.
        for (i in 0 until _size) {
            if (_cache[i] == separator)
                setFieldEndIndexes(fieldIndex++, i)
        }

        setFieldEndIndexes(fieldIndex, _size)
        // Slots after the last field found also get _size, so their start (_size + 1) passes their
        // end and getStringValue returns "".
        _fieldEndIndexes.fill(_size, fieldIndex + 1)

        return true
    }

    private fun setFieldEndIndexes(fieldIndex: Int, index: Int) {
        // Grows one slot at a time and never shrinks, so later rows keep the extra slots.
        if (fieldIndex == _fieldEndIndexes.size) {
            _fieldEndIndexes = _fieldEndIndexes.copyOf(_fieldEndIndexes.size+1)
        }

        _fieldEndIndexes[fieldIndex] = index
    }

    private fun readCache(inputStream: InputStream) {
        var size = 0

        do {
            // Reads until end of stream, so the stream must hold exactly one row.
            val s = inputStream.read(_cache, size, _cache.size - size)

            if (s < 0) {
                _size = size
                return
            }

            size += s

            // Doubles the buffer before the next read so the requested length is never zero.
            if (size == _cache.size) {
                _cache = _cache.copyOf(_cache.size * 2)
            }

        } while (size <= 1024*1024*16)

        // A single row larger than 16 MB is rejected
        throw Res.getRuntimeException(Res.seqLogRowParserException_2)
    }

    /**
     * Matches by exact name, and a trailing Stream field is never found because _fields leaves it
     * out.
     */
    fun tryGetField(name: String): SeqLogField? {
        return _fields.firstOrNull { it.name == name }
    }

    fun getLongValue(field: SeqLogField): Long {
        val radix =
            when (field.valueType) {
                SeqLogField.FieldValueType.LongDecimal -> 10
                SeqLogField.FieldValueType.LongHexadecimal -> 16
                else -> throw Res.getNotSupportedException(
                    Res.seqLogRowParserException_3,
                    field.valueType
                )
            }

        val str = getStringValue(field).trim()
        // A blank or whitespace-only field falls back to the field's defaultValue, cast to Long.
        return if (str.isEmpty()) field.defaultValue as Long
        else str.toLong(radix)
    }

    fun getStringValue(field: SeqLogField): String {
        // A position past every parsed slot reads as an empty string.
        if (field.position >= _fieldEndIndexes.size)
            return ""

        val s = getFieldStart(field)
        val e = getFieldEnd(field)
        return if (e > s) String(_cache, s, e - s, Charsets.UTF_8) else ""
    }

    private fun getFieldStart(field: SeqLogField): Int {

        val length = _fieldEndIndexes.size

        require(field.position in 0 until length)

        return if (field.position == 0) 0 else
            _fieldEndIndexes[field.position - 1] + 1
    }

    private fun getFieldEnd(field: SeqLogField): Int {
        return _fieldEndIndexes[field.position]
    }

    companion object {

        fun parseFields(inputStream: InputStream): Array<SeqLogField> {
            val headString = String(inputStream.readBytes(), Charsets.UTF_8)
            return parseFields(headString)
        }

        /**
         * For "id:LongHexadecimal,name", id gets position 0 and type LongHexadecimal, and name
         * gets position 1 and type String.
         */
        fun parseFields(headString: String): Array<SeqLogField> {
            return headString.split(',')
                .mapIndexed { index, str ->
                    val indexOfColon = str.indexOf(':')
                    // A colon at index 0 or no colon at all keeps the whole entry as a String
                    // field name, and an unknown type name makes valueOf throw.
                    if (indexOfColon > 0) {
                        val name = str.substring(0, indexOfColon)
                        val valueType = SeqLogField.FieldValueType.valueOf(str.substring(indexOfColon + 1))
                        SeqLogField(name, index, valueType)
                    } else {
                        SeqLogField(str, index, SeqLogField.FieldValueType.String)
                    }
                }.toTypedArray()
        }
    }
}
