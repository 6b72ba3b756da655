/*
 * Partitions a cube by a run of adjacent dimensions, with one partition for each combination of
 * their members. The companion create checks the dimensions, derives a weight for every dimension
 * after the first, and picks a match function sized to the dimension count. match turns a fact's
 * keys into a mixed-radix partition number, and createPartitionItems enumerates the member
 * combinations as MemberPartitionItem objects.
 */
package kd.bos.olapServer2.metadata.partitions

import java.math.BigInteger

import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

/**
 * 分区规则：
 * 1. 分区的分区规则主要按照维度进行分区
 * 2. 生成分区列表的规则：分区维度成员的每一种组合为一个分区
 */
class DimensionPartitionMetadata<T : IPartitionFunction>(xId: Int, val partitionDims: Array<Dimension>, private val getFun: T)
    : AbstractMetadata(xId), ICubePartitionMetadata {

    /**
     * Each dimension ranges over member positions 0 to nextUnusedPosition - 1, and ids count up
     * from 0 in the order the iterator yields combinations.
     */
    override fun createPartitionItems(): Iterable<IPartitionItem> {
        val result = ArrayList<IPartitionItem>()

        val item = IntArray(partitionDims.size) { -1 }

        val itemBuilder = IntArraySequenceBuilder(item)
        for (i in partitionDims.indices) {
            itemBuilder.setRangeValue(i, 0, partitionDims[i].members.nextUnusedPosition - 1)
        }
        val itemItr = itemBuilder.build( )
        var position = 0
        while (itemItr.next()) {
            // Each step reads the current combination from item, the array handed to the builder,
            // and maps each position back to its Member.
            result.add(MemberPartitionItem(position++, Array(partitionDims.size) { partitionDims[it].members[item[it]] }))
        }

        return result
    }



    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        return getFun.match(keys, context)
    }

    /**
     * Dimensions are compared pairwise by position, name and nextUnusedPosition, and the partition
     * functions themselves are not compared.
     */
    override fun equalsMetadata(other: ICubePartitionMetadata) : Boolean {
        if (other !is DimensionPartitionMetadata<*> || other.partitionDims.size != this.partitionDims.size) return false

        for (i in this.partitionDims.indices) {
            val a = this.partitionDims[i]
            val b = other.partitionDims[i]
            if (a.position != b.position || a.name != b.name || a.members.nextUnusedPosition != b.members.nextUnusedPosition) return false
        }
        return true
    }

    private class SinglePartitionMetadata(private val aPos: Int) : IPartitionFunction {
        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            return keys[aPos]
        }
    }

    /**
     * With member counts 3 and 4, factor is 4, so keys 2 and 3 give 2 * 4 + 3 = 11, the highest of
     * 12 values.
     */
    private class TwoPartitionMetadata(dimGroupBasePos: IntArray, private val aPos: Int) : IPartitionFunction {
        private val factor: Int = dimGroupBasePos[0]
        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            return factor * keys[aPos] + keys[aPos + 1]
        }
    }

    /**
     * With member counts 2, 3 and 4 the factors are 12 and 4, so keys 1, 2 and 3 give 12 + 8 + 3 =
     * 23.
     */
    private class ThreePartitionMetadata(dimGroupBasePos: IntArray, private val aPos: Int) : IPartitionFunction {
        private val firstFactor: Int = dimGroupBasePos[0]
        private val secondFactor: Int = dimGroupBasePos[1]

        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            return firstFactor * keys[aPos] + secondFactor * keys[aPos + 1] + keys[aPos + 2]
        }
    }

    /**
     * For four or more dimensions, each key except the last is weighted by its base, and the last
     * key is added unweighted.
     */
    private class MultiplePartitionMetadata(private val _dimGroupBasePos: IntArray, private val _startDimensionPos: Int) : IPartitionFunction {
        override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
            var resultPos = 0
            val dimGroupBasePos = _dimGroupBasePos
            val startPos = _startDimensionPos
            for (i in dimGroupBasePos.indices) {
                val basePos = dimGroupBasePos[i]
                val position = keys[i + startPos]
                resultPos += basePos * position
            }
            resultPos += keys[startPos + _dimGroupBasePos.size]
            return resultPos
        }
    }

    companion object {
        fun create(xId: Int, partitionDims: Array<Dimension>): ICubePartitionMetadata {
            require(partitionDims.isNotEmpty())

            val dimGroupBasePos = createDimGroupBasePosArray(partitionDims)
            // The match functions read keys at aPos, aPos + 1 and so on, which relies on the
            // consecutive-position check below.
            val aPos = partitionDims[0].position

            return when (partitionDims.size) {
                1 -> DimensionPartitionMetadata(xId, partitionDims, SinglePartitionMetadata(aPos))
                2 -> DimensionPartitionMetadata(xId, partitionDims, TwoPartitionMetadata(dimGroupBasePos, aPos))
                3 -> DimensionPartitionMetadata(xId, partitionDims, ThreePartitionMetadata(dimGroupBasePos, aPos))
                else -> DimensionPartitionMetadata(xId, partitionDims, MultiplePartitionMetadata(dimGroupBasePos, aPos))
            }
        }

        private fun createDimGroupBasePosArray(partitionDims: Array<Dimension>): IntArray {
            val startDimensionPos = partitionDims[0].position

            val dimsMemberCount = IntArray(partitionDims.size)

            var currentDim: Dimension? = null
            var partitionCount: BigInteger = BigInteger.valueOf(1)
            for (i in partitionDims.indices) {
                currentDim = partitionDims[i]

                // When i > 0, this fires for a dimension whose position repeats the previous one,
                // and it names that dimension.
                if (startDimensionPos + i - 1 == currentDim.position)
                    throw Res.getRuntimeException(Res.metadataBuilderCollectionException_2, "partition.dimensions", currentDim.name)

                require(startDimensionPos + i == currentDim.position)

                val memberCount = currentDim.members.nextUnusedPosition
                require(memberCount > 0)

                // BigInteger keeps the product exact where an Int would overflow.
                partitionCount = partitionCount.multiply(BigInteger.valueOf(memberCount.toLong()))

                dimsMemberCount[i] = memberCount
            }

            // The total must be positive and below 8388608, so every base computed below fits in
            // an Int.
            if (partitionCount <= BigInteger.ZERO || partitionCount >= BigInteger.valueOf(8388608L))
                throw Res.getNotSupportedException(Res.cubeException_1, partitionCount, 8388608)

            //除第一个的维度，其他维度的基数
            val result = IntArray(partitionDims.size - 1)
            // Counts 2, 3 and 4 yield the bases [12, 4].
            for (i in 0 until partitionDims.size - 1)
                result[i] = calcProductSum(dimsMemberCount, i + 1)
            return result
        }

        /**
         * 基于指定的开始位置，累计所有数组元素之积
         */
        private fun calcProductSum(sourceArray: IntArray, startPos: Int): Int {
            var result = sourceArray[startPos]
            for (i in startPos + 1 until sourceArray.size)
                result *= sourceArray[i]
            return result
        }
    }
}
