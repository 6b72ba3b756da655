/*
 * Adapts an IDynamicCalcReader to IQueryReader: next delegates to the reader. Select fields are
 * built once, query dimensions first and then measures, and read the reader's current state on
 * each access. close closes the reader only when it implements Closeable.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import java.io.Closeable

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.SelectFieldCollection

class DynamicCalcQueryReader(private val query: Query, private val dynamicCalcReader: IDynamicCalcReader) : IQueryReader {
    private var _selectFields: ISelectFieldCollection? = null
    override val selectFields: ISelectFieldCollection
        get() {
            // The first access builds and caches the collection; later accesses return the cached
            // one.
            return _selectFields ?: createSelectFields()
        }

    operator override fun next(): Boolean {
        return dynamicCalcReader.next()
    }

    private fun createSelectFields(): ISelectFieldCollection {
        val fields = SelectFieldCollection()
        for (`dimField` in query.dimensions) {
            fields.add(DimensionField(dynamicCalcReader, `dimField`))
        }
        for (`measure` in query.measures) {
            fields.add(MeasureField(dynamicCalcReader, `measure`))
        }
        _selectFields = fields
        return fields
    }

    private class DimensionField(private val reader: IDynamicCalcReader, override val dimension: Dimension) : IDimensionSelectField {
        override val current: Int
            get() = reader.currentDimensionKey.get(dimension.position)
        override val name: String
            get() = dimension.name

    }

    private class MeasureField(private val reader: IDynamicCalcReader, val measure: Measure) : IMeasureSelectField {
        /**
         * Every measure field returns the same reader.currentValue, whichever measure it holds.
         */
        override val current: Any?
            get() = reader.currentValue
        override val name: String
            get() = measure.name

    }

    override fun close() {
        // For a reader that is not Closeable, close does nothing.
        val closeable = (dynamicCalcReader as? Closeable)
        closeable?.close()
    }
}
