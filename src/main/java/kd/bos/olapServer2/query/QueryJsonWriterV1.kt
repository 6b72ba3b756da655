/*
 * Writes query result rows as bracketed, comma-separated lists, one per line, building each row by
 * hand in a `StringBuilder`. The V1 field writers append their values into that same builder. Each
 * finished row is written to `outputWriter` and the builder is cleared. The state rules are the
 * same as the other writer's: writers are created at state 0, construction leaves state 1, and
 * rows need state 2.
 */
package kd.bos.olapServer2.query

import java.io.OutputStream

import kd.bos.olapServer2.selects.DimensionFieldWriterV1
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.ISelectFieldWriter
import kd.bos.olapServer2.selects.MeasureFieldWriterV1
import kd.bos.olapServer2.shrek.dataSources.DimensionItemV1
import kd.bos.olapServer2.shrek.dataSources.SelectMetaDataV1

class QueryJsonWriterV1(
    selectMetadata: SelectMetaDataV1,
    outputStream: OutputStream,
    selectFields: ISelectFieldCollection
) : AbstractQueryJsonWriter<SelectMetaDataV1, DimensionItemV1, String>(
    selectMetadata,
    selectMetadata.dimensions,
    selectMetadata.measures, outputStream
) {

    /**
     * Shared with every field writer created below; it holds exactly one row between
     * `writeRowCore` calls.
     */
    private val sb = StringBuilder()

    init {
        writers = createWriters<ISelectFieldWriter>(selectMetadata, selectFields).toTypedArray()
        state = 1
    }

    override fun writeRowCore() {
        require(state == 2)
        // The line break precedes each row, matching the generator-based writer's layout.
        sb.appendln()
        sb.append("[")
        val ws = writers
        // The first writer is called without a leading comma, so at least one writer must exist or
        // `ws[0]` throws.
        ws[0].write()
        for (i in 1 until writers.size) {
            sb.append(",")
            ws[i].write()
        }
        sb.append("]")
        outputWriter.write(sb.toString())
        // Resetting the length lets the next row reuse the same builder.
        sb.setLength(0)
    }

    override fun createDimensionWriter(selectName: String, dimField: IDimensionSelectField): ISelectFieldWriter {
        require(state == 0)
        return DimensionFieldWriterV1(dimField, sb)
    }

    override fun createMeasureWriter(selectName: String, meaField: IMeasureSelectField): ISelectFieldWriter {
        require(state == 0)
        return MeasureFieldWriterV1(meaField, sb)
    }


}
