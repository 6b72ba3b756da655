/*
 * Writes the value of a measure select field into a JSON stream as a JSON number, string, boolean
 * or null, picked by the value's runtime type. The instance form reads the field's current value
 * and reuses one StringBuilder per writer for decimal text; the static form lets callers pass
 * their own generator and buffer.
 */
package kd.bos.olapServer2.selects

import com.fasterxml.jackson.core.JsonGenerator

import java.math.BigDecimal

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.tools.DecimalTools
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

internal class MeasureFieldWriter(field: IMeasureSelectField, private val jsonGen: JsonGenerator) : ISelectFieldWriter {
    override val field = field
    private val sb = StringBuilder()
    override fun write() {
        writeMeasure(field.current, jsonGen, sb)
    }

    companion object {
        /**
         * The caller owns sb; it is cleared and refilled for each Decimal6f, so one buffer must
         * not be shared across threads.
         */
        fun writeMeasure(value: Any?, jsonGen: JsonGenerator, sb: StringBuilder) {
            when (value) {
                is Decimal6f -> {
                    // The decimal is formatted to text by DecimalTools and written as a raw
                    // numeric token, not as a quoted string.
                    jsonGen.writeNumber(value.appendDecimal(sb))
                }
                is String -> {
                    jsonGen.writeString(value)
                }
                is Int -> {
                    jsonGen.writeNumber(value)
                }
                is BigDecimal -> {
                    jsonGen.writeNumber(value)
                }
                is Long -> {
                    jsonGen.writeNumber(value)
                }
                is Float -> {
                    jsonGen.writeNumber(value)
                }
                is Double -> {
                    jsonGen.writeNumber(value)
                }
                is Boolean -> {
                    jsonGen.writeBoolean(value)
                }
                // The undefined sentinel, such as the initial cached value in MeasureSelectField,
                // is written as JSON null just like a real null.
                null, undefined -> {
                    jsonGen.writeNull()
                }
                else -> {
                    // Any other type, such as a Short or a Date, stops the write with a runtime
                    // exception that carries the value's class and the value itself.
                    throw Res.getRuntimeException(Res.valuePairException_1, value::class.java, value)
                }
            }
        }

        private fun Decimal6f.appendDecimal(sb: StringBuilder): String {
            // Clearing first means leftover text from the previous decimal cannot end up in this
            // one.
            sb.setLength(0)
            DecimalTools.toString(this, sb)
            return sb.toString()
        }
    }


}
