/*
 * Converts a slice scope, one member list per dimension, to and from a flat buffer of ints,
 * working either over built Dimension and Member objects or over DimensionBuilder and
 * MemberBuilder ones. Encoding writes member xIds. Decoding maps each xId to a fixed number
 * through a lookup table, then fetches the member at that number. That table is built lazily and
 * cached for single decodes, or built fresh for each batch. An empty member list stands for every
 * member of that dimension.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.IntHashMap
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayByteBuffer
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class SliceScopeV2Encoding<TD, TM>(private val dimensions: Array<TD>) {

    // Layout per dimension: member count, then the member xIds; a count of 0 stands for all members.
    fun encode(key: Array<Array<TM>>): ByteArray {
        require(key.size == this.dimensions.size)
        // One count int per dimension plus one int per member, four bytes each; for example, two
        // dimensions with 3 and 0 members give (2 + 3) * 4 = 20 bytes.
        val res = ByteArray((this.dimensions.size + key.sumOf { it.size }) * 4)
        val zipData = IntArrayByteBuffer(res)
        var i = 0
        key.forEach { members ->
            val len = members.size
            zipData[i++] = len
            if (len != 0) {
                len.createMemberArray { members[it] }.forEach {
                    val xId = it.getXId()
                    zipData[i++] = xId
                }
            }
        }
        return res
    }

    private var _xIdMap: IntHashMap<Int>? = null
    fun decode(data: ByteArray): Iterator<Array<TM>> {
        val zipData = IntArrayByteBuffer(data)
        // The table is built on the first call and then reused; it is never rebuilt, so an xId
        // missing from it makes decoding throw.
        val xIdToFixedMemberMap = _xIdMap ?: initXIdMap().also { _xIdMap = it }
        return this.decode(zipData, xIdToFixedMemberMap)
    }

    fun containsSymbol(data: ByteArray): BooleanArray {
        val zipData = IntArrayByteBuffer(data)

        val res = BooleanArray(dimensions.size) { false }
        var i = 0
        var j = 0
        // The do-while reads at least one dimension, so it assumes the dimensions array is not
        // empty.
        do {
            val len = zipData[i++]
            // Skips over this dimension's member xIds so that i lands on the next dimension's
            // count.
            i += len
            // True marks a dimension encoded with count 0, meaning all members.
            res[j] = len == 0
        } while (++j != dimensions.size)

        return res
    }

    internal fun decode(zipData: IntArrayByteBuffer, xIdToFixedMemberMap: IntHashMap<Int>): Iterator<Array<TM>> =
        iterator {
            var i = 0
            dimensions.forEach { x ->
                val len = zipData[i++]
                if (len == 0) {
                    yield(x.getAllMember())
                } else {
                    yield(len.createMemberArray {
                        val xId = zipData[i++]
                        val fixedNumber =
                            xIdToFixedMemberMap[xId] ?: throwNotExistXId(xId)
                        x.getMemberByFixedNumber(fixedNumber)
                    })
                }
            }
        }

    @Suppress("UNCHECKED_CAST")
    private fun TD.getAllMember(): Array<TM> = when (this) {
        is Dimension -> {
            val itr = this.members.iterator()
            // Sized by realCount; require fails if the iterator yields fewer members than that.
            this.members.realCount.createMemberArray {
                require(itr.hasNext())
                itr.next() as TM
            }
        }
        is DimensionBuilder -> this.members.filter { it.isDeleted.not() }.toTypedArray() as Array<TM>
        else -> throw NotSupportedException()
    }

    fun batchDecode(dataItr: Iterator<ByteArray>): Iterator<Array<TM>> {
        // Built once per call and shared by every buffer in the batch, but not stored in _xIdMap.
        val xIdToFixedMemberMap = initXIdMap()
        return iterator {
            dataItr.forEach {
                this.yieldAll(decode(IntArrayByteBuffer(it), xIdToFixedMemberMap))
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun Int.createMemberArray(init: (Int) -> TM): Array<TM> =
        when (this@SliceScopeV2Encoding.dimensions[0]) {
            is Dimension -> Array(this) { init(it) as Member } as Array<TM>
            is DimensionBuilder -> Array(this) { init(it) as MemberBuilder } as Array<TM>
            else -> throw NotSupportedException()
        }

    private fun throwNotExistXId(xid: Int): Nothing = throw RuntimeException("member xId ${xid} is not exist！")

    private fun initXIdMap(): IntHashMap<Int> {
        // Capacity is the highest position plus one, summed over dimensions; for example, top
        // positions 9 and 4 give 15.
        val capacity = this.dimensions.sumOf { this.getMemberMaxPosition(it) + 1 }
        val realXIdMap = IntHashMap<Int>(capacity)
        this.dimensions.forEach { d ->
            when (d) {
                is Dimension -> d.members.forEach { m ->
                    val xId = m.xId
                    val fixedNumber = m.position
                    // Dimension members map to their position and builder members to their
                    // fixedNumber; a repeated xId overwrites the earlier entry.
                    realXIdMap[xId] = fixedNumber
                }

                is DimensionBuilder -> d.members.forEach { m ->
                    val xId = m.x.id
                    val fixedNumber = m.fixedNumber
                    realXIdMap[xId] = fixedNumber
                }

                else -> throw NotSupportedException()
            }
        }
        return realXIdMap
    }

    private fun getMemberMaxPosition(x: TD): Int = when (x) {
        is Dimension -> x.members.nextUnusedPosition - 1
        is DimensionBuilder -> x.members.size - 1
        else -> throw NotSupportedException()
    }

    private fun TD.getMemberByFixedNumber(fixedNumber: Int): TM = when (this) {
        is Dimension -> this.members[fixedNumber]
        is DimensionBuilder -> this.members[fixedNumber]
        else -> throw NotSupportedException()
    } as TM

    private fun TM.getXId(): Int = when (this) {
        is Member -> this.xId
        is MemberBuilder -> this.x.id
        else -> throw NotSupportedException()
    }
}
