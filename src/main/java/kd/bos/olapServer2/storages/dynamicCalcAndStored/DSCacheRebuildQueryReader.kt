/*
 * Wraps a parent query reader for a data source cache rebuild. In construction, each measure field
 * is replaced by a DSCacheRebuildMeasureSelectField that is tied to the origin values, the row
 * index field and the measure's position, while every other field keeps its place. next() advances
 * the parent and skips rows whose row index is outside the partition range of the origin values.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.SelectFieldCollection

class DSCacheRebuildQueryReader(private val parent: IQueryReader,
                                private val originValues: CubeOriginValueCollection,
                                measures: MeasureCollection) : IQueryReader {
    /**
     * The parent must expose a "__rowIndex__" field, and the cast throws if that field is not an
     * IRowIndexSelectField.
     */
    private val _rowIndexField: IRowIndexSelectField = parent.selectFields.get("__rowIndex__") as IRowIndexSelectField
    private val _selectFields: ISelectFieldCollection = SelectFieldCollection(parent.selectFields.count)

    init {
        for (item in parent.selectFields) {
            // The measure's position is looked up by field name in measures, so every measure
            // field must exist in the cube's measure collection.
            if (item is IMeasureSelectField) {
                (this._selectFields as SelectFieldCollection).add(DSCacheRebuildMeasureSelectField(item, this.originValues, this._rowIndexField, measures[item.name].position))
            } else {
                (this._selectFields as SelectFieldCollection).add(item)
            }
        }
    }

    override val selectFields: ISelectFieldCollection get() {
        return this._selectFields
    }

    override fun next(): Boolean {
        // Loops until a row inside the partition range turns up, or returns false once the parent
        // is exhausted.
        do {
            if (!this.parent.next()) return false
            val rowIndex = this._rowIndexField.current
        } while (this.originValues.isOutOfPartitionRange(rowIndex))

        return true
    }

    override fun close() {
        this.parent.close()
    }
}
