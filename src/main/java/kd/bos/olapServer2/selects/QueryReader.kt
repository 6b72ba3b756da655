/*
 * Builds the select fields that read a query's columns from a resource container. For each
 * dimension it picks one of four fields, based on the members the session filters on: an empty
 * field, a single-member field, a small per-member bitmap field, or the full dimension list. Every
 * field built here is handed the same row index iterator given at construction. Measure fields are
 * cached by name, so autoCreateFields and createIterator get the same measure field object.
 * createIterator wraps that shared iterator to skip undefined rows only when every measure of the
 * query supports undefined values.
 */
package kd.bos.olapServer2.selects

import java.util.BitSet
import java.util.HashMap
import kd.bos.olapServer2.collections.IImmutableListBoolean
import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.ImmutableListBooleanByBitmap
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.IQueryResourceContainer
import kd.bos.olapServer2.query.IRowIndexIterator
import kd.bos.olapServer2.query.QuerySession
import kd.bos.olapServer2.query.notUndefinedIterator

/** Query表读取器.
 */
class QueryReader(
        private val resourceContainer: IQueryResourceContainer,
        private val rowCount: Long,
        private val rowIndexItr: IRowIndexIterator,
        ignoreDimensionFields: IntArray = emptyIntArray) {

    /**
     * Cache of measure fields keyed by measure name. Only buildSelectField(Measure) fills it, so
     * each name maps to one field for the life of this reader.
     */
    private val _existFields = HashMap<String, ISelectField>()
    /**
     * Bits indexed by dimension position. A set bit makes both dimension builders return an
     * EmptyDimensionSelectField without touching the session or the container; for example
     * ignoreDimensionFields [0, 3] sets bits 0 and 3.
     */
    private val isIgnoreDimensionField = BitSet().also { bits ->
        ignoreDimensionFields.forEach { bits.set(it) }
    }

    /**
     * Returns the field cached under name, or calls creator once, stores its result under name and
     * returns it.
     */
    inline private fun <reified T : ISelectField> getOrCreate(name: String, creator: () -> T): T {
        return (_existFields[name] as T?) ?: creator().also { item ->
            _existFields.put(name, item)
        }
    }

    /**
     * Builds the field for a query dimension, narrowed by the session's filter members. The ignore
     * check runs first, so an ignored dimension never asks the session for its filter.
     */
    fun buildSelectField(selectDim: Dimension, querySession: QuerySession): IDimensionSelectField {
        if (isIgnoreDimensionField[selectDim.position])
            return EmptyDimensionSelectField(selectDim)
        return buildSelectField(selectDim, querySession.getDimensionFilterMembers(selectDim))
    }

    private fun buildSelectField(selectDim: Dimension,
                                 members: Collection<Member>?): IDimensionSelectField {
        // A null collection means the dimension has no filter; a non-null one, even when empty, is
        // a filter.
        when (members) {
        // 无过滤器情况
            null -> {
                // An unfiltered dimension with realCount 1 that does not support simple members is
                // read as its single member; any other unfiltered dimension uses the full
                // dimension list.
                if (selectDim.members.realCount == 1 && !selectDim.isSupportSimpleMember) {
                    return DimensionSelectFieldOne(selectDim, selectDim.members.first())
                } else {
                    return createSelectDimension(selectDim)
                }
            }
            else -> {
                // Six or more filter members fall back to the full dimension list, the same as no
                // filter.
                when (members.size) {
                    0 -> return EmptyDimensionSelectField(selectDim)
                    1 -> return DimensionSelectFieldOne(selectDim, members.first())
                    in 2..5 -> {
                        // For 2 to 5 members, one bitmap per member is fetched and wrapped as a
                        // boolean list of rowCount entries. For example 3 members give 3 lists, in
                        // the same order as memberArray.
                        val memberArray = members.toTypedArray()
                        val iilbs = Array<IImmutableListBoolean>(members.size) { i ->
                            val bm = resourceContainer.getImmutableBitmap(selectDim, listOf(memberArray[i]))
                            ImmutableListBooleanByBitmap(bm, rowCount)
                        }
                        return DimensionSelectFieldMore(selectDim, iilbs, memberArray, rowIndexItr)
                    }
                    else -> return createSelectDimension(selectDim)
                }
            }
        }
    }

    /**
     * Full dimension field, named after the dimension, that reads the container's dimension list
     * through the shared row iterator.
     */
    private fun createSelectDimension(selectDim: Dimension): IDimensionSelectField {
        return DimensionSelectField(selectDim.name,
                selectDim,
                resourceContainer.getDimensionList(selectDim),
                rowIndexItr)
    }

    /**
     * Builds the full dimension field without consulting session filters; the ignore bits still
     * apply.
     */
    fun buildSelectField(selectDim: Dimension): IDimensionSelectField {
        if (isIgnoreDimensionField[selectDim.position])
            return EmptyDimensionSelectField(selectDim)
        return createSelectDimension(selectDim)
    }

    fun buildSelectField(selectMeasure: Measure): IMeasureSelectField {
        return getOrCreate<MeasureSelectField>(selectMeasure.name) {
            MeasureSelectField(selectMeasure.name, resourceContainer.getMeasureList(selectMeasure), rowIndexItr)
        }
    }

    /**
     * Unlike measure fields, a new row index field is created on each call.
     */
    fun buildRowIndexSelectField(): IRowIndexSelectField {
        return RowIndexSelectField(rowIndexItr)
    }

    /**
     * Fields are added in a fixed order: dimensions, then measures, then the optional row index
     * field.
     */
    fun autoCreateFields(query: Query, querySession: QuerySession): SelectFieldCollection {
        val fields = SelectFieldCollection(getCalcFieldCount(query))

        // 维度
        query.dimensions.forEach { f ->
            fields.add(buildSelectField(f, querySession))
        }

        // 指标
        query.measures.forEach { f ->
            fields.add(buildSelectField(f))
        }

        // 行索引
        if (query.includeRowIndexField) {
            fields.add(buildRowIndexSelectField())
        }

        return fields
    }

    private fun getCalcFieldCount(calcFieldCount: Query): Int {
        // For example 3 dimensions, 2 measures and a row index field give a capacity of 6.
        return calcFieldCount.dimensions.count + calcFieldCount.measures.count + (if (calcFieldCount.includeRowIndexField) 1 else 0)
    }

    /** 创建行索引迭代器.
     */
    fun createIterator(query: Query): IIterator {
        // Undefined rows are skipped only when the query excludes them.
        if (!query.includeUndefined) {
            val measureFields = query.measures
                    .filter { it.isSupportUndefined }
                    .map { buildSelectField(it) }
                    .toTypedArray()
            // If any measure lacks undefined support the sizes differ and the plain iterator is
            // returned; for example 3 measures of which 2 qualify give 2 ≠ 3. With no measures
            // both sizes are 0, so the wrapper is built with no fields.
            if (measureFields.size == query.measures.count) {
                return rowIndexItr.notUndefinedIterator(*measureFields)
            }
        }
        return rowIndexItr
    }
}
