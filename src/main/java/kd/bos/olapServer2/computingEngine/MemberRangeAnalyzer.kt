/*
 * Estimates, for each cube dimension, the smallest and largest member position that can appear in
 * target keys. It does this by scanning computing unit targets, dimension filters, distinct-count
 * queries, expression factors or multi-dimension aggregation axes. There is one
 * MemberRangePredictiveValue per dimension, in cube dimension order, and every scan method updates
 * these shared ranges in place. Afterwards tryCreateLongConverter, createSerializers and
 * createEqualityComparer read the ranges, so call them only after the relevant scans have run. A
 * range that was never narrowed reads as all members, and a range with min equal to max reads as
 * one fixed value.
 */
package kd.bos.olapServer2.computingEngine

import java.math.BigInteger
import java.util.ArrayList
import java.util.BitSet
import kd.bos.olapServer2.collections.ILongConverter
import kd.bos.olapServer2.collections.objectModel.KeyedCollection
import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.Axis
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.ZipIntArraySerializerBuilder
import kd.bos.olapServer2.dataEntities.ZipIntSerializer
import kd.bos.olapServer2.memoryMappedFiles.LongConverter
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.selects.Query

/**
 * 成员范围分析器。 此类负责得到一组维度的成员的最小和最大范围
 *
 * 此范围将被用于：
 * 1. 判断一组维度成员转换为TargetKey后，是否超过long的范围
 * 2. 如果超过long的范围，所需要的SIMD向量长度
 *
 */
class MemberRangeAnalyzer(private val cube: Cube) {
    /**
     * 维度范围预测值
     */
    class MemberRangePredictiveValue(val dimension: Dimension) {
        /**
         * _min starts above _max so an unscanned range is empty; isAll is true while _min still
         * holds Int.MAX_VALUE.
         */
        private var _min: Int = Int.MAX_VALUE
        private var _max: Int = Int.MIN_VALUE

        val min: Int
            get() = _min
        val max: Int
            get() = _max

        /**
         * 当前范围是否只有一个值
         */
        val isOnlyOne: Boolean
            get() = _min == _max

        /**
         * 当前维度是否包含所有成员
         */

        val isAll: Boolean
            get() = _min == Int.MAX_VALUE

        /**
         * 设置当前维度只有一个值
         */
        fun setOnlyOne() {
            // Both bounds become Int.MIN_VALUE, so isOnlyOne is true and min is negative, which
            // createSerializers turns into the fixed value 0 instead of a member lookup.
            _min = Int.MIN_VALUE
            _max = Int.MIN_VALUE
        }

        /**
         * 扫描一个维度筛选条件，并更新当前维度看预测的最大最小值
         */
        fun scan(filter: DimensionFilter) {
            // The filter must refer to this exact Dimension instance; a null first or last bound
            // leaves that side of the range unchanged.
            require(filter.dimension === dimension)
            filter.first?.let { tryUpdateMin(it.position) }
            filter.last?.let { tryUpdateMax(it.position) }
        }

        /**
         * 扫描一个计算单元的目标，并更新当前维度看预测的最大最小值
         */
        fun scan(axis: Axis) {
            require(axis.dimension === dimension)
            // Selecting all stored members replaces the range outright instead of widening it, and
            // skips the per-unit scan below.
            if (axis.isSelectAllStoredMembers) {
                if (dimension.isSupportSimpleMember) {
                    //不可能超出维度范围，所以使用int可以表示的最大范围
                    _min = 0
                    // Simple-member dimensions get the widest non-negative int range.
                    _max = Int.MAX_VALUE - 1
                } else {
                    // An empty dimension keeps _min at Int.MAX_VALUE so isAll stays true;
                    // otherwise the range is 0..nextUnusedPosition-1, e.g. nextUnusedPosition 10
                    // gives 0..9.
                    _min = if (dimension.members.realCount == 0)
                        Int.MAX_VALUE
                    else
                        0
                    _max = dimension.members.nextUnusedPosition - 1
                }
                return
            }
            // Otherwise the range is widened by each unit's target and then by the axis's fixed
            // first and last members, when present.
            for (aggUnit in axis.units) {
                scan(aggUnit.target)
            }
            axis.firstFixedMember?.let { tryUpdateMin(it.position) }
            axis.lastFixedMember?.let { tryUpdateMax(it.position) }
        }

        /**
         * 扫描一个单独的成员
         */
        fun scan(member: Member) {
            //注意：如果为分组成员，其position为分组的负值。
            val position = member.position;
            // A group member's negative position can pull _min below zero.
            tryUpdateMin(position)
            tryUpdateMax(position)
        }

        fun scan(position: Int) {
            tryUpdateMin(position)
            tryUpdateMax(position)
        }

        /**
         * Both helpers only ever widen the range, so the order of scans does not change the
         * result.
         */
        private fun tryUpdateMax(position: Int) {
            if (_max < position) {
                _max = position
            }
        }

        private fun tryUpdateMin(position: Int) {
            if (_min > position) {
                _min = position
            }
        }
    }

    private val _items: Array<MemberRangePredictiveValue>

    init {
        // Items are indexed by position in cube.dimensions, which get(dimension) relies on through
        // dimension.position.
        _items = Array(cube.dimensions.count) { MemberRangePredictiveValue(cube.dimensions[it]) }
    }

    /**
     * 扫描计算单元目标值，更新维度的范围值。
     */
    fun scanUnits(units: Iterable<IComputingUnit>) {
        val dims = cube.dimensions
        val dimSize = dims.count
        for (unit in units) {
            val target = unit.target
            for (i in 0 until dimSize) {
                // A negative target entry is skipped, so that unit does not widen that dimension.
                if (target[i] < 0)
                    continue
                val member = dims[i].members[target[i]]
                this[i].scan(member)
            }
        }
    }

    fun scanFilters(filters: Iterable<DimensionFilter>) {
        for (filter in filters) {
            // filter.dimension must be non-null, otherwise !! throws.
            val memberRangePredictiveValue = this[filter.dimension!!]
            memberRangePredictiveValue.scan(filter)
        }
    }

    fun scanDistinctCount(query: Query) {
        // Only filters on dimensions listed in the query are collected, so filters on other
        // dimensions never widen a range.
        val dimFilterList = mutableListOf<DimensionFilter>()
        query.filter?.let {
            fillChildrenFromFilter(it, query.dimensions, dimFilterList)
        }
        scanFilters(dimFilterList)
        // Every dimension not in the query is forced to a single value, overwriting whatever range
        // it had.
        for (memberRangePredictiveValue in _items) {
            val containsKey = query.dimensions.containsKey(memberRangePredictiveValue.dimension.name)
            if (!containsKey) {
                //非distinct维度，所有point的targetKey都一样，所以此处直接设置为一个值
                memberRangePredictiveValue.setOnlyOne()
            }
        }
    }

    fun scanExpressionFactors(factors: List<Factor>, filters: DimensionFilterCollection) {
        // Bit i is set when any factor has a negative position for dimension i; those dimensions
        // are widened from the matching filter instead.
        val outerDims = BitSet(cube.dimensions.count)
        factors.forEach { factor: Factor ->
            val data = factor.data
            val dimsCount = data.count
            for (i in 0 until dimsCount) {
                val memberPos = data[i]
                if (memberPos >= 0)
                    _items[i].scan(memberPos)
                else
                    outerDims[i] = true
            }
        }
        // Visits each set bit in ascending order; a dimension without a filter is left as it is.
        var pos = outerDims.nextSetBit(0)
        while (pos >= 0) {
            val dimFilter = filters.getByDimensionPosition(pos)
            if (dimFilter != null)
                _items[pos].scan(dimFilter)
            pos = outerDims.nextSetBit(pos + 1)
        }
    }

    /**
     * 递归查找当前Filter中的所有[DimensionFilter]，并填充到列表中
     */
    private fun fillChildrenFromFilter(filter: Filter, outputDimensions: KeyedCollection<String, Dimension>, mutableList: MutableList<DimensionFilter>) {
        // Nested filters are walked depth-first, and a DimensionFilter is a leaf whether or not it
        // is kept.
        if (filter is DimensionFilter) {
            if (outputDimensions.containsKey(filter.dimension!!.name)) {
                mutableList.add(filter)
            }
        } else if (filter.hasChildren) {
            for (child in filter.children) {
                fillChildrenFromFilter(child, outputDimensions, mutableList)
            }
        }
    }

    fun scanMultiAggUnits(multiAggUnits: Iterable<MultiDimensionAggComputingUnit>) {
        for (multiAggUnit in multiAggUnits) {
            val axes = multiAggUnit.axes
            for (axis in axes) {
                // axis.dimension must be non-null.
                this[axis.dimension!!].scan(axis)
            }
        }
    }

    /**
     * 根据给定的维度，获取相应的范围预测值
     */
    operator fun get(dimension: Dimension): MemberRangePredictiveValue {
        return this[dimension.position]
    }

    /**
     * 根据给定的维度索引，获取相应的范围预测值
     */
    operator fun get(index: Int): MemberRangePredictiveValue {
        return _items[index]
    }

    /**
     * 根据维度的范围值，尝试创建[LongConverter]的SIMD版本， 如果维度范围占用的最大空间达到或超过了长整型数 有符号64位，则返回null
     */
    fun tryCreateLongConverter(): ILongConverter<IntArray>? {
        // Gives one array per dimension: [0, upper] for all members, [min] for a single value,
        // otherwise [min, max], e.g. positions 3..7 give [3, 7].
        val ranges = ArrayList<IntArray>(_items.size)
        for (memberRangePredictiveValue in _items) {
            if (memberRangePredictiveValue.isAll) {
                //如果是全量成员预测，则不能缩减为一个值，必须使用维度索引的最大范围
                ranges.add(intArrayOf(0, if (memberRangePredictiveValue.dimension.isSupportSimpleMember) Int.MAX_VALUE else memberRangePredictiveValue.dimension.members.nextUnusedPosition - 1))
            } else if (memberRangePredictiveValue.isOnlyOne)
                ranges.add(intArrayOf(memberRangePredictiveValue.min))
            else
                ranges.add(intArrayOf(memberRangePredictiveValue.min, memberRangePredictiveValue.max))
        }
        val converter = LongConverter(ranges.toTypedArray())
        // The SIMD converter is returned only when the converter's maxValue is strictly below
        // Long.MAX_VALUE; otherwise the result is null.
        return if (converter.maxValue < BigInteger(Long.MAX_VALUE.toString())) {
            converter.createSimdVersion()
        } else {
            null
        }
    }

    /**
     * 根据成员范围预测值，创建targetKey相等比较器
     * 注意：
     * 1. 如果有非单一值维度，则还需要创建优化版本的 targetkey生成器[KeyValueEntryLoader]和[ZipIntArraySerializer]
     */
    fun createEqualityComparer(): IEqualityComparer<IDimensionKeys> {

        // Counts the dimensions whose range holds more than one value and records their positions.
        var dimensionForHashCode = 0
        val manyValueDimensions = mutableListOf<Int>()
        for (item in _items) {
            val dimension = item.dimension;
            if (!item.isOnlyOne) {
                dimensionForHashCode++;
                manyValueDimensions.add(dimension.position);
            }
        }
        // If no dimension varies, the comparer looks only at index 0, since all target keys are
        // equal.
        val equalityComparer = if (dimensionForHashCode == 0) {
            //仅存在一个值的特殊情况，所有targetKey都一样，返回一个永远相等的比较器。
            val serializers = createSerializers()
            TargetKeyEqualityComparer(intArrayOf(0), serializers)
        } else if (dimensionForHashCode == _items.size) {
            DefaultEqualityComparer
        } else {
            // Otherwise only the varying positions are compared, e.g. four dimensions where 1 and
            // 3 vary give [1, 3].
            val serializers = createSerializers()
            TargetKeyEqualityComparer(manyValueDimensions.toIntArray(), serializers)
        }
        if (equalityComparer is TargetKeyEqualityComparer) {
            // The converter stays null when the ranges would not fit in a long.
            equalityComparer.converter = tryCreateLongConverter()
        }
        return equalityComparer
    }

    /**
     * 根据[MemberRangePredictiveValue]创建[ZipIntArraySerializer]数组。
     */
    fun createSerializers(): Array<ZipIntSerializer> {
        // Adds one serializer entry per dimension, in dimension order, matching the positions used
        // by the comparer.
        val serBuilder = ZipIntArraySerializerBuilder()

        for (memberRangePredictiveValue in _items) {
            val dimension = memberRangePredictiveValue.dimension
            val members = dimension.members
            if (memberRangePredictiveValue.isAll)
                serBuilder.add(dimension)
            else if (memberRangePredictiveValue.isOnlyOne) {
                // A negative single value, from setOnlyOne or a group member, is serialized as the
                // fixed value 0.
                if (memberRangePredictiveValue.min < 0)
                    serBuilder.addFixedValue(0)
                else
                    serBuilder.addFixedMember(members[memberRangePredictiveValue.min])
            } else {
                // A multi-value range is sized by max + 1 and ignores min, e.g. 3..9 gives 10.
                serBuilder.add(memberRangePredictiveValue.max + 1)
            }
        }
        return serBuilder.build()
    }

    /**
     * 扫描所有维度及其所有成员
     */
    fun scanAllDimension() {
        // Widens every range to cover all of its dimension's members, including negative group
        // positions.
        for (memberRangePredictiveValue in _items) {
            memberRangePredictiveValue.dimension.members.forEach { member -> memberRangePredictiveValue.scan(member) }
        }
    }
}
