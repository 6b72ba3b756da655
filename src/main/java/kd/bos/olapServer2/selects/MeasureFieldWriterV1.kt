package kd.bos.olapServer2.selects

import com.fasterxml.jackson.core.io.JsonStringEncoder

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.tools.DecimalTools
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

/**
 * Appends the current value of a measure field as one JSON value to the row text sb of
 * QueryJsonWriterV1: numbers and booleans as they are, strings quoted and escaped, null and
 * undefined as null.
 */
internal class MeasureFieldWriterV1(override val field: IMeasureSelectField, private val sb: StringBuilder) : ISelectFieldWriter {
    override fun write() {
        when (val value = field.current) {
            is Decimal6f -> DecimalTools.toString(value, sb)
            is String -> {
                sb.append('"')
                JsonStringEncoder.getInstance().quoteAsString(value, sb)
                sb.append('"')
            }
            is Int, is Long, is Boolean -> sb.append(value)
            is java.math.BigDecimal -> sb.append(value.toPlainString())
            is Float, is Double -> sb.append(value)
            null, undefined -> sb.append("null")
            else -> throw Res.getRuntimeException(Res.valuePairException_1, value::class.java, value)
        }
    }
}
