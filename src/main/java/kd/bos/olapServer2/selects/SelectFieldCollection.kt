/*
 * Keeps select fields keyed by their own name, compared case-insensitively. It also builds
 * placeholder collections for a query, in which every field is a proxy over an empty field. The
 * companion's two factories add the same dimension and measure proxies in query order. They differ
 * only in the row index proxy they append last: a partition proxy or a plain one.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.objectModel.KeyedCollection
import kd.bos.olapServer2.memoryMappedFiles.IgnoreCaseStringEqualityComparer

/** 选择字段集合.<p></p>
 * */
class SelectFieldCollection : KeyedCollection<String, ISelectField>, ISelectFieldCollection {

    // constructors -----------------------------------------------

    constructor() : super(0, IgnoreCaseStringEqualityComparer)

    constructor(initialCapacity: Int) : super(initialCapacity, IgnoreCaseStringEqualityComparer)

    // keys -----------------------------------------------

    override fun getKey(value: ISelectField): String = value.name

    // SelectFieldCollection ----------------------------------------

    companion object {
        /**
         * The partition variant builds its row index proxy with -1 over the shared empty row index
         * field.
         */
        fun createPartitionProxySelectFields(query: Query): ISelectFieldCollection {
            val fields = createProxySelectFieldsCore(query)
            if (query.includeRowIndexField)
                fields.add(PartitionRowIndexSelectFieldProxy(-1, RowIndexSelectField.emptyRowIndexSelectField))
            return fields
        }

        fun createSandboxProxySelectFields(query: Query): ISelectFieldCollection {
            val fields = createProxySelectFieldsCore(query)
            if (query.includeRowIndexField)
                fields.add(RowIndexSelectFieldProxy(RowIndexSelectField.emptyRowIndexSelectField))
            return fields
        }

        private fun createProxySelectFieldsCore(query: Query): SelectFieldCollection {
            // Sized like QueryReader's field count: for example 2 dimensions, 3 measures and a row
            // index give 6. The row index slot is filled by the calling factory, not here.
            val fields = SelectFieldCollection(query.dimensions.count + query.measures.count + if (query.includeRowIndexField) 1 else 0)

            // 维度
            query.dimensions.forEach { f ->
                fields.add(DimensionSelectFieldProxy(EmptyDimensionSelectField(f)))
            }

            // 指标
            query.measures.forEach { f ->
                fields.add(MeasureSelectFieldProxy(f, EmptyMeasureSelectField(f.name)))
            }

            return fields
        }
    }
}
