/*
 * Wraps each field of a select-field collection in a proxy that reads its current value from a
 * shared row array when the pointer holds one, and falls back to the wrapped field when the
 * pointer is null. Because every proxy holds the same DirectPointer, setting rowValuesPtr.current
 * once switches all of them to a new row. create maps field i to row slot i. The two
 * createWithExtraMeasure variants put the extra measure at slot 0 and shift dimensions by one: the
 * first by dimension position, the second by order in the source collection.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.SelectFieldCollection

object SelectFieldCollectionRowCreator {
    fun create(source: ISelectFieldCollection, rowValuesPtr: DirectPointer<Array<Any?>?>): ISelectFieldCollection {
        return SelectFieldCollection().also { target ->
            for ((i, field) in source.withIndex()) {
                // Branches are tested in order, so a field implementing more than one of these
                // interfaces is wrapped by the first match; any other field kind aborts the whole
                // build.
                val field2: ISelectField = when (field) {
                    is IDimensionSelectField -> DimensionSelectField2(field, rowValuesPtr, i)
                    is IMeasureSelectField -> MeasureSelectField2(field, rowValuesPtr, i)
                    is IRowIndexSelectField -> RowIndexSelectField2(field, rowValuesPtr, i)
                    else -> throw NotSupportedException("not support $field ${field::class.java}")
                }
                target.add(field2)
            }
        }
    }

    private class DimensionSelectField2(val proxy: IDimensionSelectField, val rowValuesPtr: DirectPointer<Array<Any?>?>, val index: Int) : IDimensionSelectField {
        override val dimension: Dimension
            get() = proxy.dimension

        /**
         * The slot must hold a non-null Int; any other value fails the cast rather than falling
         * back, since the elvis only applies when the pointer itself is null.
         */
        override val current: Int
            get() = rowValuesPtr.current?.let { it[index] as Int } ?: proxy.current

        override val name: String
            get() = proxy.name
    }

    private class MeasureSelectField2(val proxy: IMeasureSelectField, val rowValuesPtr: DirectPointer<Array<Any?>?>, val index: Int) : IMeasureSelectField {
        override val name: String
            get() = proxy.name

        override val current: Any?
            get() {
                val values = rowValuesPtr.current
                // Unlike the dimension and row-index proxies, a null slot is returned as null and
                // does not fall back to the wrapped field.
                return if (values == null) proxy.current else values[index]
            }
    }

    private class RowIndexSelectField2(val proxy: IRowIndexSelectField, val rowValuesPtr: DirectPointer<Array<Any?>?>, val index: Int) : IRowIndexSelectField {
        override val current: Long
            get() = rowValuesPtr.current?.let { it[index] as Long } ?: proxy.current

        override val name: String
            get() = proxy.name
    }

    /**
     * @param source 维度字段
     * @param rowValuesPtr
     * @param extraMeasure
     * @return ISelectFieldCollection 度量+维度
     */
    fun createWithExtraMeasure(source: ISelectFieldCollection, rowValuesPtr: DirectPointer<Array<Any?>?>, extraMeasure: IMeasureSelectField): ISelectFieldCollection {
        return SelectFieldCollection().also { target ->
            run {
                //第一列度量
                target.add(MeasureSelectField2(extraMeasure, rowValuesPtr, 0))

                source.forEach { field ->
                    when (field) {
                        is IDimensionSelectField -> {
                            // The slot comes from the dimension's position, not its order in
                            // source: a dimension at position 2 reads slot 3, because slot 0 holds
                            // the extra measure.
                            target.add(DimensionSelectField2(field, rowValuesPtr, field.dimension.position + 1))
                        }
                        else -> throw NotSupportedException("not support $field ${field::class.java}")
                    }
                }
            }
        }
    }

    /**
     * @param source 维度字段
     * @param rowValuesPtr
     * @param extraMeasure
     * @return ISelectFieldCollection 度量+维度
     */
    fun createWithExtraMeasure2(source: ISelectFieldCollection, rowValuesPtr: DirectPointer<Array<Any?>?>, extraMeasure: IMeasureSelectField): ISelectFieldCollection {
        return SelectFieldCollection().also { target ->
            run {
                //第一列度量
                target.add(MeasureSelectField2(extraMeasure, rowValuesPtr, 0))

                source.withIndex().forEach { item ->
                    when (item.value) {
                        is IDimensionSelectField -> {
                            // The slot follows source order: the second dimension in source reads
                            // slot 2, whatever its dimension position.
                            target.add(DimensionSelectField2(item.value as IDimensionSelectField, rowValuesPtr, item.index + 1))
                        }
                        else -> throw NotSupportedException("not support ${item.value} ${item.value::class.java}")
                    }
                }
            }
        }
    }
}
