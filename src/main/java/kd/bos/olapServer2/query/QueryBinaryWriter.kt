package kd.bos.olapServer2.query

import java.io.BufferedOutputStream
import java.io.DataOutputStream
import java.io.OutputStream
import java.math.BigDecimal
import java.util.HashMap

import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.shrek.dataSources.DimensionItem
import kd.bos.olapServer2.shrek.dataSources.MeasureItem
import kd.bos.olapServer2.shrek.dataSources.SelectMetaData
import kd.bos.olapServer2.tools.DecimalTools
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res

import org.decimal4j.immutable.Decimal6f

/**
 * Writes a query result in the binary layout that SelectCommandExecutor picks by zip mode,
 * big-endian (DataOutputStream):
 *  - head: the bytes "QBIN", the version byte 1, an int length and that many UTF-8 bytes of the
 *    select metadata JSON (the head of the JSON result);
 *  - each row: the byte 1, then the values in metadata order (measures, then dimensions);
 *  - end: the byte 0.
 * A dimension value is the byte 1, an int output index and the member name (int length and UTF-8
 * bytes) the first time a member appears, later the byte 0 and its int output index; output
 * indexes count from 0 in order of first appearance, per dimension. A measure value is a type byte
 * and the value: 0 null, 1 int, 2 long, 3 decimal (as plain text), 4 double, 5 float, 6 boolean
 * (one byte), 7 string (int length and UTF-8 bytes).
 */
internal class QueryBinaryWriter(private val selectMetadata: SelectMetaData, outputStream: OutputStream, selectFields: ISelectFieldCollection) :
    AbstractQueryWriter<DimensionItem, MeasureItem>(selectMetadata.dimensions, selectMetadata.measures) {

    private val output = DataOutputStream(BufferedOutputStream(outputStream))
    private val sb = StringBuilder()
    private val writers: Array<ISelectFieldWriter> = createWriters<ISelectFieldWriter>(selectMetadata, selectFields).toTypedArray()

    override fun writeHead() {
        output.write(MAGIC)
        output.writeByte(VERSION)
        val json = JsonHelper.mapper.writeValueAsBytes(selectMetadata)
        output.writeInt(json.size)
        output.write(json)
    }

    override fun writeRowCore() {
        output.writeByte(ROW)
        for (writer in writers) {
            writer.write()
        }
    }

    /**
     * Flushes but never closes, so the stream stays with whoever opened it.
     */
    override fun writeEndCore() {
        output.writeByte(END)
        output.flush()
    }

    override fun createDimensionWriter(selectName: String, dimField: IDimensionSelectField): ISelectFieldWriter {
        return DimensionWriter(dimField)
    }

    override fun createMeasureWriter(selectName: String, meaField: IMeasureSelectField): ISelectFieldWriter {
        return MeasureWriter(meaField)
    }

    private fun writeText(text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        output.writeInt(bytes.size)
        output.write(bytes)
    }

    private inner class DimensionWriter(override val field: IDimensionSelectField) : ISelectFieldWriter {
        private val outIndexes = HashMap<Int, Int>()
        private val members = field.dimension.members

        override fun write() {
            val position = field.current
            val outIndex = outIndexes[position]
            if (outIndex == null) {
                val newIndex = outIndexes.size
                outIndexes[position] = newIndex
                output.writeByte(1)
                output.writeInt(newIndex)
                writeText(members.indexToName(position))
            } else {
                output.writeByte(0)
                output.writeInt(outIndex)
            }
        }
    }

    private inner class MeasureWriter(override val field: IMeasureSelectField) : ISelectFieldWriter {
        override fun write() {
            when (val value = field.current) {
                null, undefined -> output.writeByte(0)
                is Int -> {
                    output.writeByte(1)
                    output.writeInt(value)
                }
                is Long -> {
                    output.writeByte(2)
                    output.writeLong(value)
                }
                is Decimal6f -> {
                    output.writeByte(3)
                    sb.setLength(0)
                    DecimalTools.toString(value, sb)
                    writeText(sb.toString())
                }
                is BigDecimal -> {
                    output.writeByte(3)
                    writeText(value.toPlainString())
                }
                is Double -> {
                    output.writeByte(4)
                    output.writeDouble(value)
                }
                is Float -> {
                    output.writeByte(5)
                    output.writeFloat(value)
                }
                is Boolean -> {
                    output.writeByte(6)
                    output.writeBoolean(value)
                }
                is String -> {
                    output.writeByte(7)
                    writeText(value)
                }
                else -> throw Res.getRuntimeException(Res.valuePairException_1, value::class.java, value)
            }
        }
    }

    companion object {
        private val MAGIC = byteArrayOf('Q'.code.toByte(), 'B'.code.toByte(), 'I'.code.toByte(), 'N'.code.toByte())
        private const val VERSION = 1
        private const val ROW = 1
        private const val END = 0
    }
}
