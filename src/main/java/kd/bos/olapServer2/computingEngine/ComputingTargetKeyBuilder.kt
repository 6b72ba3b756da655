/*
 * Expands one base row key into the set of target row keys a computation covers, one dimension at
 * a time. The constructor turns the filter, and each dimension the filter leaves out, into a
 * per-dimension step kept in steps and stepItemSize. WorkerBuilder then chooses for each dimension
 * either a fixed value (from left, the base key or a single-member step) or a list or lazy range
 * of positions. It feeds these to an IntArraySequenceBuilder and wraps the result in an iterator
 * that hands out clones of one reused key.
 */
package kd.bos.olapServer2.computingEngine

import java.util.BitSet

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.emptyIntArray
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.CubeRelation
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.VirtualMemberCollection
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.tools.Res

class ComputingTargetKeyBuilder(private val cube: Cube, filter: DimensionFilterCollection) {

    /**
     * Before the first successful next(), current is the shared key itself; after each advance of
     * the core iterator it is a fresh clone.
     */
    private class TargetKeyIterator2(
        private val key: SimpleRowKey,
        private val _coreItr: IIterator
    ) : IReferenceIterator<IDimensionKeys> {

        private var _current = key

        override val current: IDimensionKeys
            get() = _current

        override fun next(): Boolean {
            if (_coreItr.next()) {
                // Cloning gives the caller a copy that later advances no longer share with key.
                _current = key.clone()
                return true
            }
            return false
        }
    }

    // Per dimension: a single position (Int), a small IntArray of positions, or a lazy Iterable<Int> of positions
    private val steps: Array<Any> = Array(dimensions.count) { emptyIntArray }
    /**
     * Number of values each step yields; it is passed to setIteratorValue because a lazy iterable
     * carries no size of its own.
     */
    private val stepItemSize: IntArray = IntArray(dimensions.count)

    private val dimensions: DimensionCollection
        get() = cube.dimensions

    init {
        val hasDimension = BitSet(dimensions.count)
        for (fItem in filter) {
            val index = fItem.dimension.position
            hasDimension[index] = true

            membersToStep(index, fItem.members, fItem.members.size)
        }

        for (i in 0 until dimensions.count) {
            if (!hasDimension[i]) {
                dimensions[i].members.apply {
                    // Virtual members are left out of the count, e.g. realCount 20 with 3 virtual
                    // members gives size 17.
                    val size = realCount - VirtualMemberCollection[this].count
                    membersToStep(i, allMembers, size)
                    // This overwrites what membersToStep stored, so every unfiltered dimension
                    // ends up as a lazy iterable over allMembers positions whatever its size; only
                    // the stepItemSize count survives.
                    steps[i] = allMembers.asSequence().map { m -> m.position }.asIterable()
                    stepItemSize[i] = size
                }
            }
        }
    }

    /**
     * Chooses the step form by size: 1 member is stored as its position, 0 to 15 members become an
     * IntArray, and 16 or more become a lazy sequence mapped through memberToInt.
     */
    private fun membersToStep(dimensionIndex: Int, members: Iterable<Member>, size: Int) {
        when {
            size == 1 -> {
                steps[dimensionIndex] = members.first().position
            }
            size < 16 -> {
                val result = IntArray(size)
                val last = members.foldIndexed(0) { index, _, member ->
                    result[index] = member.position
                    index + 1
                }
                // Fewer members than size fail this check; more would already overrun result.
                require(last == size)

                steps[dimensionIndex] = result as Any
            }
            else -> {
                steps[dimensionIndex] = members.asSequence().map { m -> memberToInt(m) }.asIterable()
            }
        }
        stepItemSize[dimensionIndex] = size
    }

    inner class WorkerBuilder {

        /**
         * The key and builder are reused by every call, so one WorkerBuilder and the iterators it
         * returns serve one caller at a time.
         */
        private val cachedKey: SimpleRowKey = SimpleRowKey(cube, IntArray(cube.dimensions.count))
        private val cachedBuilder = IntArraySequenceBuilder(cachedKey.array)

        fun buildTargetKey(
            baseRowKey: IDimensionKeys,
            left: OverrideData,
            override: OverrideData
        ): IReferenceIterator<IDimensionKeys> {
            // Example: left [-1, 5, -1] with override [-1, 7, 2] fixes dimension 0 to
            // baseRowKey[0] and dimension 1 to 5, and expands dimension 2 from its step; a 3-entry
            // IntArray there yields 3 keys.
            require(left.count == override.count)
            val key = cachedKey
            val builder = cachedBuilder

            val count = left.count
            for (i in 0 until count) {
                if (left[i] == -1) {
                    when {
                        override[i] == -1 -> {
                            builder.setFixedValue(i, baseRowKey[i])
                        }
                        steps[i] is Int -> {
                            builder.setFixedValue(i, steps[i] as Int)
                        }
                        steps[i] is IntArray -> {
                            builder.setArrayValue(i, steps[i] as IntArray)
                        }
                        else -> {
                            @Suppress("UNCHECKED_CAST")
                            builder.setIteratorValue(i, steps[i] as Iterable<Int>, stepItemSize[i])
                        }
                    }
                } else {
                    if (override[i] == -1) {
                        // A left value whose dimension has no override is not supported.
                        throw Res.getNotSupportedException(Res.computingTargetKeyBuilderException_1)
                    } else {
                        builder.setFixedValue(i, left[i])
                    }
                }
            }

            return TargetKeyIterator2(key, builder.build())
        }

        /**
         * Same expansion as buildTargetKey, but baseRowKey and override are indexed by the linked
         * cube's dimensions via tryMapToLinked. A negative mapping means there is no linked
         * counterpart, so the value comes from left or the step.
         */
        fun buildTargetKeyFromLinkedCubeFactor(
            baseRowKey: IDimensionKeys,
            left: OverrideData,
            override: OverrideData,
            cubeRelation: CubeRelation
        ): IReferenceIterator<IDimensionKeys> {
            val key = cachedKey
            val builder = cachedBuilder

            val count = left.count
            for (i in 0 until count) {
                val linkedDim = cubeRelation.tryMapToLinked(i)
                if (left[i] == -1) {
                    when {
                        (linkedDim >= 0) && (override[linkedDim] == -1) -> {
                            // The base value is a linked-cube member, so tryMapToMain converts it
                            // back to this cube's position.
                            builder.setFixedValue(i, cubeRelation.tryMapToMain(linkedDim, baseRowKey[linkedDim]))
                        }
                        steps[i] is Int -> {
                            builder.setFixedValue(i, steps[i] as Int)
                        }
                        steps[i] is IntArray -> {
                            builder.setArrayValue(i, steps[i] as IntArray)
                        }
                        else -> {
                            @Suppress("UNCHECKED_CAST")
                            builder.setIteratorValue(i, steps[i] as Iterable<Int>, stepItemSize[i])
                        }
                    }
                } else {
                    builder.setFixedValue(i, left[i])

                    // Unlinked dimensions skip this check, so a left value there is accepted on
                    // its own.
                    if (linkedDim >= 0) {
                        if (override[linkedDim] == -1) {
                            throw Res.getNotSupportedException(Res.computingTargetKeyBuilderException_1)
                        }
                    }
                }
            }

            return TargetKeyIterator2(key, builder.build())
        }
    }

    companion object {
        fun memberToInt(m: Member): Int = m.position
    }
}
