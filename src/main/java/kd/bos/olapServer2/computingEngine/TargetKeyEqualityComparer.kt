/*
 * Compares dimension keys on a chosen subset of dimensions, so keys that differ only in the other
 * dimensions count as equal. buildFromFilter finds the subset by running MemberRangeAnalyzer over
 * the cube's dimension filters. createTargetKeyEqualityComparer then picks the comparer, and
 * equals and getHashCode read only the chosen dimension positions.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.dataSources.DimensionFilterItem
import kd.bos.olapServer2.metadata.Cube

/**
 * 目标维度主键比较器
 * @param dimensionIndexes 进行比较的维度
 * @property converter ILongConverter
 */
class TargetKeyEqualityComparer(private val dimensionIndexes: IntArray, val serializers:Array<ZipIntSerializer>):
    IEqualityComparer<IDimensionKeys> {
    var converter: ILongConverter<IntArray>? = null
    companion object{
        fun buildFromFilter(cube: Cube, filter: List<DimensionFilterItem>):IEqualityComparer<IDimensionKeys>{
            val analyzer = MemberRangeAnalyzer(cube)
            analyzer.scanFilters(DimensionFilterCollection.from(cube.dimensions,filter))
            return analyzer.createEqualityComparer()
        }

        internal fun createTargetKeyEqualityComparer(dimensionCount:Int,
                                                     serBuilder: ZipIntArraySerializerBuilder,
                                                     dimensionIndexes:List<Int>): IEqualityComparer<IDimensionKeys>{
            val serializers = serBuilder.build()
            // An empty list compares dimension 0 only. A list that covers every dimension uses
            // DefaultEqualityComparer. Any other list compares just the listed dimensions.
            return if (dimensionIndexes.isEmpty()) {
                TargetKeyEqualityComparer(intArrayOf(0),serializers)
            } else if (dimensionIndexes.size == dimensionCount) {
                DefaultEqualityComparer
            } else TargetKeyEqualityComparer(dimensionIndexes.toIntArray(),serializers)

        }

    }
    init {
        // An empty index array would make every key equal to every other key.
        require(dimensionIndexes.isNotEmpty())
    }

    override fun equals(x: IDimensionKeys, y: IDimensionKeys): Boolean {
        for (i in dimensionIndexes) {
            if (x.get(i) != y.get(i)) return false
        }
        return true
    }

    override fun getHashCode(obj: IDimensionKeys): Long {
        var result = 1L
        for (i in dimensionIndexes) {
            val memberId = obj.get(i)
            // This is a polynomial hash over the same dimensions that equals uses, so equal keys
            // hash equally. For indexes [1, 3] with members 5 and 7, the result is M*(M*1 + 5) +
            // 7, where M is the constant multiplier. Long overflow wraps silently.
            result = 909090909090909091L * result + memberId
        }

        return result
    }
}
