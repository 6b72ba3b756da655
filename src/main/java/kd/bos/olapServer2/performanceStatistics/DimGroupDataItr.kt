/*
 * Walks every member-index combination produced by an IntArraySequenceBuilder and attaches a
 * generated value to the first measure of each row. Without a supplied builder it creates one
 * whose slot i ranges over the member positions of dimension i; with one, it shares that builder's
 * result array. The builder writes each combination into resultIntArray, which callers read in
 * place after each next.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MemberStorageTypes

import org.decimal4j.immutable.Decimal6f

class DimGroupDataItr(
    private val dimensions: Array<Dimension>,
    measures: Array<Measure>,
    intArraySequenceBuilder: IntArraySequenceBuilder? = null,
    private val dataValueSuffix: Int = 19
) : IIterator {
    var currentRowIndex: Long = -1
        private set
    var currentRowMeasureValue = arrayOfNulls<Any>(measures.size)
        private set
    val resultIntArray: IntArray
    private val _intArraySequenceBuilder: IntArraySequenceBuilder
    private val _intArrayIterator: IIterator

    init {
        // Both must be non-empty: next writes measure slot 0, and the row view uses dimension 0.
        require(measures.isNotEmpty())
        require(dimensions.isNotEmpty())
        if (intArraySequenceBuilder == null) {
            // Holds -1 in every slot until the first step of the sequence.
            resultIntArray = IntArray(dimensions.size) { -1 }
            val dataGenerator = IntArraySequenceBuilder(resultIntArray)
            for ((i, dim) in dimensions.withIndex()) {
                dataGenerator.setArrayValue(i, dim.members.map { it.position }.toIntArray())
            }
            _intArraySequenceBuilder = dataGenerator
        } else {
            resultIntArray = intArraySequenceBuilder.resultArray
            _intArraySequenceBuilder = intArraySequenceBuilder
        }

        _intArrayIterator = _intArraySequenceBuilder.build()
    }

    fun getDynamicCalcMemberCount(): Int {
        var count = 0
        for (i in resultIntArray.indices) {
            // Each value in resultIntArray is used as an index into that dimension's members list.
            val mem = dimensions[i].members[resultIntArray[i]]
            if (MemberStorageTypes.DynamicCalc == mem.storageType) ++count
        }
        return count
    }

    override fun next(): Boolean {
        return if (_intArrayIterator.next()) {
            ++currentRowIndex
            // Unscaled value with scale 2, so with suffix 19 row 0 gives 0.19 and row 3 gives
            // 3.19; other measure slots stay null.
            currentRowMeasureValue[0] = Decimal6f.valueOfUnscaled((currentRowIndex * 100 + dataValueSuffix), 2)
            true
        } else {
            false
        }
    }
}
