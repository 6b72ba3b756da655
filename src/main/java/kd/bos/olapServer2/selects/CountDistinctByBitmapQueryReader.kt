/*
 * Counts distinct combinations of the selected dimensions' members by running one sub-query per
 * combination against the cube workspace instead of reading the parent's rows. The constructor
 * builds a combination iterator from each dimension's filtered or full member positions. Each
 * next() counts one combination's matching rows and publishes the count through realValue, which
 * backs the row from selectFields.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.query.SelectFieldCollectionRowCreator
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.In
import kd.bos.olapServer2.storages.CubeWorkspace

/**
 * bitmap去除重复值，只能接受简单filter和全量的维度查询
 */
class CountDistinctByBitmapQueryReader(private val parent: IQueryReader, private val cubeWorkspace: CubeWorkspace, private val query: Query) : IQueryReader {
    /**
     * Holds one member-position array per query dimension, in query dimension order; resultArray
     * is the combination currently reached by dimIter.
     */
    private val itrBuilder = IntArraySequenceBuilder(IntArray(query.dimensions.count))
    private val dimIter: IIterator
    private val commonFilters: List<DimensionFilter>
    private val realValue: DirectPointer<Array<Any?>?>
    private val currentRow: ISelectFieldCollection

    init {
        val dimFilterList = ArrayList<DimensionFilter>()
        query.filter?.let { fillChildrenFromFilter(it, dimFilterList) }
        // Filters on dimensions the query does not select, such as a year filter when only product
        // and region are selected, are applied to every sub-query.
        commonFilters = dimFilterList.filter { !query.dimensions.containsKey(it.dimension.name) }

        query.dimensions.forEachIndexed { idx, dim ->
            val d: DimensionFilter? = dimFilterList.firstOrNull { dim.name == it.dimension.name }
            if (d != null) {
                val arr = IntArray(d.members.size)
                d.members.forEachIndexed { idx2, m -> arr[idx2] = m.position }
                itrBuilder.setArrayValue(idx, arr)
            } else {
                val arr = IntArray(dim.members.realCount)
                dim.members.forEachIndexed { i, m -> arr[i] = m.position }
                itrBuilder.setArrayValue(idx, arr)
            }
        }


        dimIter = itrBuilder.build()
        realValue = DirectPointer(null)
        // The parent supplies only the field layout here; its own rows are never read, and it is
        // only closed in close.
        currentRow = SelectFieldCollectionRowCreator.createWithExtraMeasure2(parent.selectFields, realValue, EmptyMeasureSelectField("count"))
    }


    override val selectFields: ISelectFieldCollection
        get() = currentRow

    override operator fun next(): Boolean {
        // With 3 and 4 members the loop tries 12 combinations, but combinations whose sub-query
        // matches no rows are skipped, so fewer rows may be returned.
        while (dimIter.next()) {
            val queryFilter = AndFilter(this.commonFilters.map { it.cloneWithoutFrozen() }.toCollection(mutableListOf()))
            val data = itrBuilder.resultArray

            val filter = AndFilter()
            for (i in data.indices) {
                val dimension = query.dimensions[i]
                val member = dimension.members[data[i]]
                filter.add(In(dimension, member))
            }

            filter.add(queryFilter)
            val q = Query()
            q.filter = filter

            val querySession = cubeWorkspace.createQuerySession(q, false)
            var count = 0L
            querySession.use {
                val reader = it.createReader()
                reader.use {
                    while (it.next())
                        count++
                }

                if (count != 0L) {
                    // The count comes first, followed by the member positions in query dimension
                    // order.
                    realValue.current = arrayOf(count, *data.toTypedArray())
                    return true
                }
            }
        }
        return false
    }

    override fun close() {
        this.parent.close()
    }
}
