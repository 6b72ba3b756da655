/*
 * Serializes a stream of (object id, field id, value) writes as one JSON array of objects.
 * Consecutive writes with the same object id fill one object. That object starts with an "__id__"
 * entry, and each value is keyed by "fieldId:fieldName", with the name taken from the field
 * container. The array is opened at construction, so flush must follow the last write to close the
 * open object and the array. Close then releases the generator.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.io.SerializedString
import java.io.OutputStream
import java.util.UUID
import kd.bos.olapServer.dataAdapter.IMetadataWriter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.JsonHelper

class MetadataJsonWriter(outputStream: OutputStream, private val fields: XFieldContainer) : IMetadataWriter {
    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory.createGenerator(outputStream)
            .setRootValueSeparator(SerializedString(""))
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)
    /**
     * -1 means no object is open yet, which lets flush skip the closing brace when nothing was
     * written.
     */
    private var _lastObjectId = -1
    init {
        jsonGen.writeStartArray()
    }
    override fun write(objectId: Int, fieldId: Int, value: Any?) {
        // A change of id closes the previous object and opens a new one, so writes for one object
        // must come together: ids 5, 5, 6, 5 produce three objects, two of them with id 5.
        if(_lastObjectId != objectId) {
            if(_lastObjectId != -1)
                jsonGen.writeEndObject()
            jsonGen.writeStartObject()
            jsonGen.writeFieldName("__id__")
            jsonGen.writeNumber(objectId)
        }
        // An unknown field id throws here, after any new object has already been opened in the
        // output.
        val field = fields.getField(fieldId)
        jsonGen.writeFieldName(fieldId.toString() + ':' + field.name)
        // Only these value kinds can be written; a Long or any other type throws.
        when (value) {
            is String -> jsonGen.writeString(value)
            is Int -> jsonGen.writeNumber(value)
            is IntArray -> jsonGen.writeArray(value, 0, value.size)
            is ByteArray -> jsonGen.writeBinary(value)
            is Boolean -> jsonGen.writeBoolean(value)
            is UUID -> jsonGen.writeString(value.toString())
            null -> jsonGen.writeNull()
            else -> throw NotSupportedException()
        }
        _lastObjectId = objectId
    }
    override val type: String get()  = "MetadataJsonWriter.v1"
    override fun flush() {
        if(_lastObjectId != -1)
            jsonGen.writeEndObject()
        jsonGen.writeEndArray()
        jsonGen.flush()
    }
    override fun close() = jsonGen.close()
    companion object {
        fun create(jsonMetadataFilePath: String, fields: XFieldContainer) = MetadataJsonWriter(Paths.createOutputStream(jsonMetadataFilePath), fields)
    }
}
