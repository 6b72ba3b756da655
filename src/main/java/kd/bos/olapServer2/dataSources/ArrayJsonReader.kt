package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import java.io.Reader
import java.math.BigDecimal
import java.math.BigInteger

import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

/**
 * Reads rows of values, each row a JSON array, from reader. rowDepth is how deep the row arrays lie:
 * 1 when the rows themselves are the top-level arrays, 2 (the default) when they sit in an outer
 * array, such as {"dataValues":[[...],[...]]}. Anything outside the row arrays is skipped.
 *
 * Each value is converted by the data type of its column: decimals are read as BigDecimal within
 * minDecimal..maxDecimal, string columns (the dimension columns of a save) give an Int for a number,
 * an IntStringPair for "number:name" and the name otherwise; a null type reads the value as an
 * object.
 */
class ArrayJsonReader(
    private val valueTypes: Array<OlapDataTypes?>,
    reader: Reader,
    private val rowDepth: Int = 2
) {
    private val parser: JsonParser = JsonHelper.defaultFactory.createParser(reader)
    private var arrayDepth = 0

    /**
     * Moves to the start of the next row; false when the input holds no more rows.
     */
    operator fun next(): Boolean {
        while (true) {
            val token = parser.nextToken() ?: return false
            when (token) {
                JsonToken.START_ARRAY -> {
                    arrayDepth++
                    if (arrayDepth == rowDepth) {
                        return true
                    }
                }
                JsonToken.END_ARRAY -> arrayDepth--
                else -> {
                }
            }
        }
    }

    /**
     * Reads the row that next() reached into values, one value per value type.
     */
    fun read(values: Array<Any?>): Boolean {
        var index = 0
        while (true) {
            val token = parser.nextToken() ?: throw Res.getRuntimeException(Res.arrayJsonReaderException_1)
            if (token == JsonToken.END_ARRAY) {
                arrayDepth--
                break
            }
            if (index >= valueTypes.size || index >= values.size) {
                throw Res.getRuntimeException(Res.arrayJsonReaderException_9)
            }
            values[index] = readValue(valueTypes[index], token)
            index++
        }
        if (index != valueTypes.size) {
            throw Res.getRuntimeException(Res.arrayJsonReaderException_9)
        }
        return true
    }

    private fun readValue(type: OlapDataTypes?, token: JsonToken): Any? {
        if (token == JsonToken.VALUE_NULL) {
            return null
        }
        return when (type) {
            null, OlapDataTypes.`object` -> objectConverter(parser)
            OlapDataTypes.decimal -> when (token) {
                JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_NUMBER_FLOAT -> checkDecimal(parser.decimalValue)
                JsonToken.VALUE_STRING -> checkDecimal(parser.text.toBigDecimalOrNull()
                    ?: throw Res.getRuntimeException(Res.arrayJsonReaderException_4))
                else -> throw Res.getRuntimeException(Res.arrayJsonReaderException_4)
            }
            OlapDataTypes.string -> when (token) {
                JsonToken.VALUE_NUMBER_INT -> parser.intValue
                JsonToken.VALUE_STRING -> {
                    val text = parser.text
                    if (text.isNotEmpty() && text[0] in '0'..'9' && text.indexOf(':') > 0) IntStringParser.parse(text) else text
                }
                else -> throw Res.getRuntimeException(Res.arrayJsonReaderException_5)
            }
            OlapDataTypes.boolean -> when (token) {
                JsonToken.VALUE_TRUE -> true
                JsonToken.VALUE_FALSE -> false
                else -> type.convertFrom(parser.text)
            }
            else -> when (token) {
                JsonToken.VALUE_NUMBER_INT, JsonToken.VALUE_NUMBER_FLOAT, JsonToken.VALUE_STRING -> type.convertFrom(numberOrText(token))
                else -> throw Res.getRuntimeException(Res.arrayJsonReaderException_4)
            }
        }
    }

    private fun numberOrText(token: JsonToken): Any {
        return when (token) {
            JsonToken.VALUE_NUMBER_INT -> parser.numberValue
            JsonToken.VALUE_NUMBER_FLOAT -> parser.decimalValue
            else -> parser.text
        }
    }

    companion object {
        /**
         * The range a decimal value may take: that of a long, as the encoding stores it (DragonEngine.isInScope).
         */
        val minDecimal: BigDecimal = BigDecimal(Long.MIN_VALUE)
        val maxDecimal: BigDecimal = BigDecimal(Long.MAX_VALUE)

        private fun checkDecimal(value: BigDecimal): BigDecimal {
            if (value < minDecimal || value > maxDecimal) {
                throw Res.getRuntimeException(Res.arrayJsonReaderException_8, minDecimal, maxDecimal, value)
            }
            return value
        }

        /**
         * Reads one value of unknown type at the parser's current token: text as String, whole
         * numbers as Int or Long (BigInteger beyond), other numbers as BigDecimal within
         * minDecimal..maxDecimal, true/false as Boolean and null as null.
         */
        private val objectConverter: (JsonParser) -> Any? = { parser ->
            when (parser.currentToken) {
                JsonToken.VALUE_NULL -> null
                JsonToken.VALUE_STRING -> parser.text
                JsonToken.VALUE_TRUE -> true
                JsonToken.VALUE_FALSE -> false
                JsonToken.VALUE_NUMBER_INT -> when (parser.numberType) {
                    JsonParser.NumberType.INT -> parser.intValue
                    JsonParser.NumberType.LONG -> parser.longValue
                    else -> parser.bigIntegerValue as BigInteger
                }
                JsonToken.VALUE_NUMBER_FLOAT -> checkDecimal(parser.decimalValue)
                else -> throw Res.getRuntimeException(Res.arrayJsonReaderException_3)
            }
        }

        fun getObjectConverter(): (JsonParser) -> Any? = objectConverter
    }
}
