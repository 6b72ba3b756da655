/*
 * Generates synthetic rows for every combination of the given dimensions' members, exposing
 * DimGroupDataItr as a Kotlin Iterator. hasNext advances the underlying iterator and next returns
 * the same DimGroupRow object each time, so hasNext must be called exactly once before each next;
 * calling it twice skips a row. The row view reads measure values and member indexes directly from
 * the iterator's shared arrays and fills reusable buffers. Arrays and strings taken from a row
 * therefore reflect only the current position and are overwritten on the next advance.
 */
package kd.bos.olapServer2.performanceStatistics

import java.util.UUID

import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.BuiltinFieldCollection
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DirectPointer
import kd.bos.olapServer2.metadata.EmptyProxyMemberList
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.TMember

/**
 * 生成给定维度组合的行记录。
 */
class DimGroupDataGenerator(
    private val dimensions: Array<Dimension>,
    private val measures: Array<Measure>,
    intArraySequenceBuilder: IntArraySequenceBuilder? = null,
    private val dataValueSuffix: Int = 19
) : Iterator<DimGroupDataGenerator.DimGroupRow> {
    val itr = DimGroupDataItr(dimensions, measures, intArraySequenceBuilder, dataValueSuffix)

    constructor(cubeMeta: Cube, intArraySequenceBuilder: IntArraySequenceBuilder? = null) :
        this(getCubeDimensionArray(cubeMeta), getCubeMeasureArray(cubeMeta), intArraySequenceBuilder, 19)

    val currentDimGroupRow = DimGroupRow(itr)

    override fun hasNext(): Boolean {
        // Moves to the next combination as a side effect; it is not idempotent.
        return itr.next()
    }

    override fun next(): DimGroupRow {
        return currentDimGroupRow
    }

    /**
     * 当前数据行的视图
     */
    inner class DimGroupRow(private val iterator: DimGroupDataItr) {
        val currentRowIndex: Long get() = iterator.currentRowIndex
        val currentRowMeasureValue: Array<Any?> get() = iterator.currentRowMeasureValue
        fun getDynamicCalcMemberCount() = iterator.getDynamicCalcMemberCount()
        val currentRowMemberIndexArray: IntArray get() = iterator.resultIntArray

        /**
         * Layout puts measures first, then one member per dimension, e.g. 1 measure and 2
         * dimensions gives [measure0, memberOfDim0, memberOfDim1].
         */
        private var _currentRowValueArray = arrayOfNulls<Any>(dimensions.size + measures.size)
        fun getCurrentRowValueArray(): Array<Any?> {
            for (i in _currentRowValueArray.indices) {
                _currentRowValueArray[i] = if (i < measures.size) currentRowMeasureValue[i]
                else dimensions[i - measures.size].members[currentRowMemberIndexArray[i - measures.size]]
            }
            return _currentRowValueArray
        }

        /**
         * Placeholder used only to pre-fill the key array; building it needs dimensions[0], which
         * DimGroupDataItr's init has already required to exist.
         */
        private val EmptyMember: Member = TMember(
            -1,
            Member.Null, emptyList<String>(), 0, UUID.randomUUID(),
            DirectPointer(dimensions[0]), MemberStorageTypes.Stored, null,
            EmptyProxyMemberList, BuiltinFieldCollection.empty
        )

        private val _currentDimensionKeys = Array(dimensions.size) { EmptyMember }
        fun getCurrentDimCombArray(): Array<Member> {
            for (i in dimensions.indices) {
                _currentDimensionKeys[i] = dimensions[i].members[currentRowMemberIndexArray[i]]
            }
            return _currentDimensionKeys
        }

        val sb = StringBuilder()
        fun getCurrentDataRowString(): String? {
            // currentRowIndex stays -1 until the first successful advance, so no row string exists
            // before then.
            if (currentRowIndex < 0) return null
            sb.append("[")
            for ((i, measure) in measures.withIndex()) {
                if (i > 0) sb.append(", ")
                sb.append(currentRowMeasureValue[i])
            }

            for ((i, dim) in dimensions.withIndex()) {
                sb.append(", \"${dim.members[currentRowMemberIndexArray[i]].name}\"")
            }
            sb.append("]")
            val str = sb.toString()
            // Clears the shared builder so the next call starts empty rather than appending to
            // this row.
            sb.setLength(0)
            return str
        }
    }

    companion object {
        private fun getCubeDimensionArray(cubeMeta: Cube): Array<Dimension> =
            Array(cubeMeta.dimensions.count) { cubeMeta.dimensions[it] }

        private fun getCubeMeasureArray(cubeMeta: Cube): Array<Measure> =
            Array(cubeMeta.measures.count) { cubeMeta.measures[it] }
    }
}
