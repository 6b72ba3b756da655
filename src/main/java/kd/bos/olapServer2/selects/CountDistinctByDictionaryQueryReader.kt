/*
 * Counts distinct dimension-member combinations by writing every row of the parent into a
 * temporary workspace keyed by those members, then iterating the workspace's entries. indexMap
 * maps each query dimension to its cube position, so the values of dimSelectFields land in the
 * right slots of a cube-wide key. The parent is drained only on the first next(), through the lazy
 * entryIterator. Each entry then fills realValue, the pointer behind the row from selectFields,
 * with its value followed by the key array.
 */
package kd.bos.olapServer2.selects

import java.io.IOException
import java.util.UUID
import kd.bos.olapServer2.computingEngine.MemberRangeAnalyzer
import kd.bos.olapServer2.computingEngine.dynamicCalc.DynamicCalcWorkspace
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.OlapDataFormats
import kd.bos.olapServer2.metadata.OlapDataTypes
import kd.bos.olapServer2.query.SelectFieldCollectionRowCreator
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 过滤条件不是简单维度过滤或维度成员组合较多时，用临时工作空间按维度组合去除重复值
 */
class CountDistinctByDictionaryQueryReader(private val parent: IQueryReader,
                                           pool: ByteBufferResourcePool,
                                           private val cube: Cube,
                                           query: Query, private val dimSelectFields: Array<IDimensionSelectField>) : IQueryReader {
    /**
     * Entry i is the cube position of query dimension i; for example, a query selecting cube
     * dimensions 4 and 1 gives [4, 1].
     */
    private val indexMap: IntArray = IntArray(query.dimensions.count) { -1 }
    private val distinctWorkspace: DynamicCalcWorkspace
    private val realValue: DirectPointer<Array<Any?>?>
    private val currentRow: ISelectFieldCollection
    private val entryIterator: Lazy<Iterator<Map.Entry<IDimensionKeys, Any?>>>


    init {
        // The dimension select fields must line up one to one with the query dimensions, since
        // both are indexed by the same i in buildCountMap.
        require(indexMap.size == dimSelectFields.size)
        val analyzer = MemberRangeAnalyzer(cube)
        analyzer.scanDistinctCount(query)

        val dimNames = query.dimensions.map { it.name }
        dimNames.forEachIndexed { index, s -> indexMap[index] = cube.dimensions[s].position }

        // region 创建工作空间
        distinctWorkspace = DynamicCalcWorkspace.create(cube, pool,
                Measure(-1, "count", emptyList(), -1, UUID.randomUUID(), false, OlapDataTypes.int64, false, OlapDataFormats.MeasureFormat_Int64.type, null), analyzer.createEqualityComparer(), 100000000)
        realValue = DirectPointer(null)
        currentRow = SelectFieldCollectionRowCreator.createWithExtraMeasure(parent.selectFields, realValue, EmptyMeasureSelectField("count"))
        entryIterator = lazy {
            buildCountMap()
            // A null iterator from the workspace is treated as having no entries.
            distinctWorkspace.getTempCubeIterator() ?: emptyList<Map.Entry<IDimensionKeys, Any?>>().iterator()
        }
    }


    private fun buildCountMap() {
        val writer = distinctWorkspace.createTempCubeWriter()
        // An empty parent returns before any row is written.
        if (!parent.next()) return

        // keys and rowKey are reused for every row; cube dimensions the query does not select stay
        // -1.
        val keys = IntArray(this.cube.dimensions.count) { -1 }
        val rowKey = SimpleRowKey(this.cube, keys)
        do {
            indexMap.indices.forEach {
                keys[indexMap[it]] = dimSelectFields[it].current
            }

            // Each parent row is recorded under its current member combination with the value 1.
            writer.addOrUpdate(rowKey, 1)
        } while (this.parent.next())
        writer.flush()
    }

    override val selectFields: ISelectFieldCollection
        get() = currentRow

    override operator fun next() = if (entryIterator.value.hasNext()) {
        entryIterator.value.next().also {
            realValue.current = arrayOf(it.value, *it.key.array.toTypedArray())
        }
        true
    } else {
        false
    }

    @Throws(IOException::class)
    override fun close() {
        try {
            this.parent.close()
        } finally {
            distinctWorkspace.close()
        }
    }
}
