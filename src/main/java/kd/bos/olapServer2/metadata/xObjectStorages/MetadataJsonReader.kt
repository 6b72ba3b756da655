/*
 * Streams metadata out of a JSON document as a flat sequence of object id, field id and value
 * triples for IMetadataReader consumers. Each next() call scans forward to the next field name.
 * The reserved "__id__" key only updates the current object id, and that id then holds for all
 * following fields until the next "__id__". Any other key's numeric prefix before ':' becomes the
 * field id, and its value is decoded by the type registered in XSystemFieldContainer, or as a
 * string for unregistered ids.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken

import java.io.InputStream
import java.util.UUID

import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.tools.JsonHelper

class MetadataJsonReader(private val inputStream: InputStream) : IMetadataReader {


    private val jsonParser: JsonParser

    private var _objectId: Int = -1
    private var _fieldId: Int = -1
    private var _value: Any? = null


    override fun getObjectId(): Int = _objectId

    override fun getFieldId(): Int = _fieldId

    override fun getValue(): Any? = _value

    override val type: String
        get() = "MetadataJsonReader.v1"

    init {
        this.jsonParser = JsonHelper.defaultFactory.createParser(inputStream)
    }

    /**
     * Returns true once getFieldId and getValue hold a new field, and false when the tokens run
     * out or the parser is closed.
     */
    override operator fun next(): Boolean {
        if (this.jsonParser.isClosed) {
            return false
        }

        while (jsonParser.nextToken() != null) {
            if (JsonToken.FIELD_NAME != jsonParser.currentToken) {
                continue
            }

            // field name, then move on to its value
            val fieldName = this.jsonParser.currentName
            jsonParser.nextToken()

            if (objectIdKey == fieldName) {
                _objectId = jsonParser.valueAsInt
                continue
            }

            // For a key such as "10005:label" only "10005" is parsed; a non-numeric prefix throws
            // NumberFormatException.
            val splits = fieldName!!.split(":")
            _fieldId = splits[0].toInt()
            val field = XSystemFieldContainer.tryGet(_fieldId)

            _value = if (field == null) {
                // Unregistered field ids must be 10001 or higher; a lower unknown id fails with
                // IllegalArgumentException.
                require(_fieldId >= 10001)
                convertFrom(XFieldType.String, jsonParser)
            } else {
                convertFrom(field.type, jsonParser)
            }
            return true
        }
        return false
    }

    private fun convertFrom(fieldType: XFieldType, jsonParser: JsonParser): Any {
        return when (fieldType) {
            XFieldType.String -> jsonParser.valueAsString
            XFieldType.Int32 -> jsonParser.valueAsInt
            XFieldType.XObject -> jsonParser.valueAsInt
            // List fields accept an integer array, returned as IntArray, or a single integer,
            // returned as Int; for example [3,7] gives an IntArray of 3 and 7.
            XFieldType.List -> {
                when (jsonParser.currentToken) {
                    JsonToken.START_ARRAY -> {
                        val res = mutableListOf<Int>()
                        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
                            require(JsonToken.VALUE_NUMBER_INT == jsonParser.currentToken)
                            res.add(jsonParser.valueAsInt)
                        }
                        res.toIntArray()
                    }
                    JsonToken.VALUE_NUMBER_INT -> jsonParser.valueAsInt
                    else -> throw RuntimeException("can not read field value from JsonParser, currentToken: ${jsonParser.currentToken.name}")
                }
            }
            XFieldType.ByteArray -> jsonParser.binaryValue
            XFieldType.Boolean -> jsonParser.booleanValue
            XFieldType.UUID -> UUID.fromString(jsonParser.valueAsString)
        }
    }

    override fun close() {
        jsonParser.close()
    }

    companion object {

        const val objectIdKey = "__id__"

        fun create(jsonMetadataFilePath: String): MetadataJsonReader = MetadataJsonReader(Paths.createInputStream(jsonMetadataFilePath))
    }
}
