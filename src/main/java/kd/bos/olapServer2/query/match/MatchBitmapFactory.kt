/*
 * Maps each combination of member positions across the given dimensions to one bit by mixed-radix
 * encoding. It then turns a filter tree into a matching tree of nodes whose bitmaps mark the
 * combinations that filter admits. The constructor computes per-dimension strides and the total
 * bit count first. createMatchBitmap recurses through And and Or filters and combines child
 * bitmaps. Leaf bitmaps are filled by setBitmap through a position builder that writes into a
 * shared array, and setKey inverts the encoding back into a dimension key.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.collections.BitSetEx
import kd.bos.olapServer2.collections.objectModel.IImmutableCollection
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.EmptyVirtualMemberCollection
import kd.bos.olapServer2.metadata.VirtualMemberCollection
import kd.bos.olapServer2.query.models.AndFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter
import kd.bos.olapServer2.query.models.OrFilter
import kd.bos.olapServer2.query.models.PartitionFilter
import kd.bos.olapServer2.tools.Res

/**
 * 用于生成相交模型的相交图
 *
 */
class MatchBitmapFactory(dimensions: IImmutableCollection<Dimension>) {

    private val dimensions = dimensions
    /**
     * Indexed by Dimension.position; holds that dimension's index in dimensions, or -1 for
     * positions no dimension uses.
     */
    private val dimensionMap: IntArray
    /**
     * Stride of each dimension in the bit index: the product of the member-position counts of all
     * later dimensions, so the last dimension has stride 1.
     */
    private val assistArray: IntArray
    /**
     * Bits a bitmap needs: the product of every dimension's nextUnusedPositionWithVirtualMember.
     */
    val size: Int
    /**
     * Wrapped by positionBuilder, whose iterator writes one member position per dimension index
     * here on each step; setBitmap reads it after every next().
     */
    private val positionArray: IntArray
    private val positionBuilder: IntArraySequenceBuilder

    init {
        val maxPosition = maxPosition()
        dimensionMap = IntArray(maxPosition) { -1 }
        assistArray = IntArray(dimensions.count)
        size = init()
        positionArray = IntArray(dimensions.count)
        positionBuilder = IntArraySequenceBuilder(positionArray)
    }

    constructor(dimensions: Array<Dimension>) : this(ImmutableArray<Dimension>(dimensions))

    private fun maxPosition(): Int {
        // Starts at -1 so an empty collection gives 0; otherwise the result is one past the
        // largest position, which is the length dimensionMap needs.
        return dimensions.fold(-1) { acc, elem -> acc.coerceAtLeast(elem.position) } + 1
    }

    private fun init(): Int {
        var result = 1L
        // Walks backwards so each stride is the product accumulated so far; e.g. member counts 3
        // and 4 give assistArray [4, 1] and a size of 12.
        for (i in dimensions.count - 1 downTo 0) {
            dimensionMap[dimensions[i].position] = i
            assistArray[i] = result.toInt()
            val dimension: Dimension = dimensions[i]
            // Dimensions that support simple members are rejected, both here and again in
            // setBitmap.
            require(!dimension.isSupportSimpleMember)
            // multiplyExact throws on Long overflow; the check below also rejects products that do
            // not fit in an Int.
            result = Math.multiplyExact(result, dimension.members.nextUnusedPositionWithVirtualMember.toLong())
        }
        require(result in 0..Int.MAX_VALUE) { Res.matchBitmapFactory_1 }
        return result.toInt()
    }


    /**
     * 根据过滤器创建相交位图
     */
    fun createMatchBitmap(filter: Filter?): FilterBitmapNode {
        return when {
            // With no filter or a partition filter every combination matches: an explicit all-set
            // bitmap is built when any dimension has virtual members, otherwise the shared
            // FullBitmap is used.
            filter == null || filter is PartitionFilter -> {
                PartitionFilterBitmapNode(if (dimensions.any { VirtualMemberCollection.get(it.members) != EmptyVirtualMemberCollection})
                    StandardMatchBitmap.create(BitSetEx(size).apply {
                        for (it in 0 until size)
                            set(it)
                    })
                else AbstractMatchBitmap.FullBitmap, filter)
            }
            filter is DimensionFilter -> {
                val index = getDimensionIndex(filter.dimension)
                // A dimension outside the associated set cannot narrow the bitmap, so it gets the
                // full bitmap and a DimensionFilterBitmapNode.
                if (index == -1)
                    DimensionFilterBitmapNode(AbstractMatchBitmap.FullBitmap, filter)
                else {
                    // A filter with no members matches nothing; otherwise only combinations whose
                    // position for this dimension is among the filter's members are set.
                    PartitionFilterBitmapNode(if (filter.members.isEmpty()) AbstractMatchBitmap.EmptyBitmap else StandardMatchBitmap.create(
                        BitSetEx(size).apply { setBitmap(index, filter, this) }), filter)
                }
            }
            filter is AndFilter-> {
                // Starts full and intersects each child's bitmap, so an And with no children
                // matches everything.
                var result: AbstractMatchBitmap = AbstractMatchBitmap.FullBitmap
                val nodes = ArrayList<FilterBitmapNode>(filter.size)
                for (child in filter.children) {
                    val node = createMatchBitmap(child)
                    nodes.add(node)
                    result = result.and(node.bitmap)
                }
                AndFilterBitmapNode(result, nodes)
            }
            filter is OrFilter -> {
                // An Or with no children matches everything; otherwise it starts empty and unions
                // each child's bitmap.
                var result: AbstractMatchBitmap =
                    if (filter.hasChildren) AbstractMatchBitmap.EmptyBitmap else AbstractMatchBitmap.FullBitmap
                val nodes = ArrayList<FilterBitmapNode>(filter.size)
                for (child in filter.children) {
                    val node = createMatchBitmap(child)
                    nodes.add(node)
                    result = result.or(node.bitmap)
                }
                OrFilterBitmapNode(result, nodes)
            }
            else -> {
                throw Res.getNotSupportedException(Res.matchBitmapFactoryException_1, filter)
            }
        }
    }

    /**
     * Positions past the map return -1, the same value init leaves for unused positions within it.
     */
    private fun getDimensionIndex(dimension: Dimension): Int =
        if (dimension.position >= dimensionMap.size) -1 else dimensionMap[dimension.position]


    private fun setBitmap(index: Int, filter: DimensionFilter, bitMap: BitSetEx) {
        for (i in 0 until dimensions.count)
            if (i != index) {
                dimensions[i].let {
                    val members = it.members
                    require(!it.isSupportSimpleMember)
                    // Other dimensions range from 0 to one below
                    // nextUnusedPositionWithVirtualMember, so every combination of them is
                    // enumerated.
                    positionBuilder.setRangeValue(i, 0, members.nextUnusedPositionWithVirtualMember - 1)
                }
            }
        if (!filter.members.isEmpty()) {
            if (filter.members.size == 1) {
                // A single member is set as a fixed value; several members are passed as an array
                // of their positions.
                positionBuilder.setFixedValue(index, filter.members.first().position)
            } else {
                positionBuilder.setArrayValue(index, filter.members.asSequence().map { e -> e.position }.toList().toIntArray())
            }
        }
        val positionItr = positionBuilder.build()
        var position = 0;
        while (positionItr.next()) {
            position = 0
            for (i in 0 until dimensions.count) {
                // E.g. with strides [4, 1], positions (2, 3) set bit 2*4 + 3*1 = 11.
                position += positionArray[i] * assistArray[i]
            }
            bitMap.set(position)
        }
    }

    /**
     * 设置相交位图的维度键值
     */
    fun setKey(position: Int, key: IntArray) {
        // Divides by each stride from the first dimension on: bit 11 with strides [4, 1] gives 2,
        // remainder 3, then 3. Values are written at Dimension.position, so key must be long
        // enough for the largest position.
        var temp = position
        for (i in 0 until dimensions.count) {
            key[dimensions[i].position] = temp / assistArray[i]
            temp -= key[dimensions[i].position] * assistArray[i]
        }
    }
}
