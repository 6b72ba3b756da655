/*
 * Wraps an int array as a hashable key where only the first `count` entries count toward indexing,
 * equality, hashing and iteration, so a larger buffer can hold a shorter key. `create` builds such
 * a key by copying, for each index listed in an override dimension group, the matching value from
 * override data.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.tools.Res

import kotlin.collections.IntIterator

/**
 * `count` is mutable and may be less than `data.size`; positions at or past `count` are ignored by
 * every member, but a key whose `count` changes after it is stored in a hash map will hash
 * differently.
 */
class IntArrayKey(val data: IntArray, var count: Int) {
    constructor(data: IntArray) : this(data, data.size)

    operator fun get(index: Int): Int{
        // Bounds are checked against `count`, not `data.size`, so reading a spare buffer slot
        // throws even though the array holds a value there.
        if(index in 0 until count)
            return data[index]
        throw Res.getArrayIndexOutOfBoundsException(Res.intArrayKeyException_1, count)
    }

    override fun equals(other: Any?): Boolean
    {
        val other2 = other as? IntArrayKey ?: return false
        val count = count
        if (count != other2.count) return false
        // A one-element fast path that skips the loop; it gives the same result as the loop would.
        return if (count == 1)
        {
            data[0] == other2.data[0]
        }
        else
        {
            val data1 = data
            val data2 = other2.data
            var i = 0
            while (i < count)
            {
                if (data1[i] != data2[i]) return false
                i++
            }
            true
        }
    }

    override fun hashCode(): Int
    {
        val count = count
        if (count == 1)
        {
            // Matches the general formula for a single element, 31 * 1 + data[0], so keys equal
            // under `equals` hash alike whichever branch runs.
            return 31 + data[0]
        }

        var result = 1
        require(count <= data.size)
        // Example: data [2, 5], count 2 gives 31 + 2 = 33, then 31 * 33 + 5 = 1028.
        for (i in 0 until count)
        {
            result = 31 * result + data[i]
        }
        return result
    }

    companion object
    {
        internal fun create(data: OverrideData, group: OverrideDimensionGroup): IntArrayKey {
            val mList = IntArray(group.overrideCount)
            for (i in group.overrideDimensionIndexes.indices) {
                mList[i] = data[group.overrideDimensionIndexes[i]]
            }
            return IntArrayKey(mList)
        }
    }

    private inner class IndexIterator : IntIterator()
    {
        var index = 0
        override fun hasNext(): Boolean = index < count

        override fun nextInt(): Int
        {
            val re = data[index]
            index++
            return re
        }

    }

    operator fun iterator(): IntIterator {
        return IndexIterator()
    }
}
