package kd.bos.olapServer2.selects

/**
 * A reader without rows, with the fields of query so that writers can still be built.
 */
class EmptyQueryReader(query: Query) : IQueryReader {
    override val selectFields: ISelectFieldCollection = SelectFieldCollection(
        query.dimensions.count + query.measures.count + if (query.includeRowIndexField) 1 else 0
    ).also { fields ->
        query.dimensions.forEach { fields.add(EmptyDimensionSelectField(it)) }
        query.measures.forEach { fields.add(EmptyMeasureSelectField(it.name)) }
        if (query.includeRowIndexField) {
            fields.add(RowIndexSelectField.emptyRowIndexSelectField)
        }
    }

    override fun next(): Boolean {
        return false
    }

    override fun close() {
    }
}
