/*
 * Streams query result rows as JSON arrays, one per line, through a Jackson generator that writes
 * to the base class's output writer. Field writers are created during construction while state is
 * 0, and each writes its value straight into the shared generator. State then moves to 1, and rows
 * may only be written once state is 2. `writeEnd` flushes the generator before the base class
 * finishes.
 */
package kd.bos.olapServer2.query

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.io.SerializedString

import java.io.OutputStream

import kd.bos.olapServer2.selects.DimensionFieldWriter
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.selects.MeasureFieldWriter
import kd.bos.olapServer2.shrek.dataSources.DimensionItem
import kd.bos.olapServer2.shrek.dataSources.MeasureItem
import kd.bos.olapServer2.shrek.dataSources.SelectMetaData
import kd.bos.olapServer2.tools.JsonHelper

class QueryJsonWriter(selectMetadata: SelectMetaData, outputStream: OutputStream, selectFields: ISelectFieldCollection) :
    AbstractQueryJsonWriter<SelectMetaData, DimensionItem, MeasureItem>(
        selectMetadata,
        selectMetadata.dimensions,
        selectMetadata.measures, outputStream
    ) {
    private val lineSeparator: String = System.lineSeparator()
    /**
     * An empty root separator stops Jackson from putting its default separator between top-level
     * arrays, since rows are separated by raw line breaks instead; `BigDecimal` values are written
     * plainly, never in exponent form.
     */
    private val jsonGen: JsonGenerator = JsonHelper.defaultFactory.createGenerator(outputWriter)
        .setRootValueSeparator(SerializedString(""))
        .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN)

    init {
        // The writer factories require state 0, so state advances to 1 only after all writers
        // exist.
        writers = createWriters<ISelectFieldWriter>(selectMetadata, selectFields).toTypedArray()
        state = 1
    }

    override fun writeRowCore() {
        require(state == 2)
        // The line break comes before each row, so the first row also starts on a new line.
        jsonGen.writeRaw(lineSeparator)
        jsonGen.writeStartArray()
        // The order of the writers array sets the column order inside each row array.
        writers.forEach(ISelectFieldWriter::write)
        jsonGen.writeEndArray()
    }

    override fun createDimensionWriter(selectName: String, dimField: IDimensionSelectField): ISelectFieldWriter {
        require(state == 0)
        return DimensionFieldWriter(dimField, jsonGen)
    }

    override fun createMeasureWriter(selectName: String, meaField: IMeasureSelectField): ISelectFieldWriter {
        require(state == 0)
        return MeasureFieldWriter(meaField, jsonGen)
    }

    override fun writeEnd() {
        // The generator buffers its output, so it must be flushed into `outputWriter` before the
        // base class ends the stream.
        jsonGen.flush()
        super.writeEnd()
    }

}
