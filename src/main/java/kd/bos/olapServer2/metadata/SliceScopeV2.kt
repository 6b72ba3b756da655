/*
 * Grants sliced data access while keeping memory small. It stores the slice dimensions in an array
 * and all their members as one byte array. On first use, the lazy parser decodes the bytes into
 * one member array per slice. Position i of the decoded list is treated as the members of
 * dimensions[i]. test, the membership checks and iteration all read that decoded list. Dimension
 * lookups compare by reference.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.query.models.DimensionFilter

/**
 * 有切片的数据存取权限。可能有多个切片维度多个切片值的情况。
 */
// 内存节省设计
//  * 1、使用两个数组，分别存放该切片包含的维度及该维度对应的成员，为对应关系。
//  * 2、总成员集合数据序列化为字节数组。
class SliceScopeV2(
    xId: Int,
    name: String,
    val dimensions: Array<Dimension>,
    val members: ByteArray
) : CubeDataScope(xId, name), Iterable<Array<Member>> {
    /**
     * 使用延时绑定。
     */
    private val parser = lazy { SliceScopeV2Parser(dimensions, members) }
    override fun test(key: IDimensionKeys): Boolean {
        var inSlice = true

        // 逐个判断是否在切片中，若不满足，退出判断。
        for ((index, it) in parser.value.withIndex()) {
            // Each call builds a new filter and mutable set for every dimension. The key must
            // match all of them.
            if (DimensionFilter(dimensions[index], it.toMutableSet()).match(key) == false) {
                inSlice = false
                break
            }
        }
        return inSlice
    }

    override fun containsMember(dimension: Dimension, member: Member): Boolean {
        val index = getDimensionIndex(dimension)
        // -1 means the dimension is not part of this scope, so no member of it is contained.
        if (index != -1) {
            val ms = parser.value.get(index)
            return ms.contains(member)
        }
        return false
    }

    private fun getDimensionIndex(dimension: Dimension): Int {
        for (index in dimensions.indices) {
            // The comparison is by reference, so an equal but distinct Dimension instance is not
            // found.
            if (dimensions[index] === dimension) {
                return index
            }
        }
        return -1
    }

    override fun containsAnyMember(dimension: Dimension, members: Collection<Member>): Boolean {
        val index = getDimensionIndex(dimension)
        if (index != -1) {
            val ms = parser.value.get(index)
            return members.any { ms.contains(it) }
        }
        return false
    }

    override fun containsDimension(dimension: Dimension): Boolean {
        return dimensions.any { it === dimension }
    }

    override val enabled: Boolean
        get() = true

    override operator fun iterator(): Iterator<Array<Member>> {
        return parser.value.iterator()
    }

    /**
     * 切片解析。
     * */
    private class SliceScopeV2Parser(dimensions: Array<Dimension>, data: ByteArray) :
        Iterable<Array<Member>> {
        private val encoding = SliceScopeV2Encoding<Dimension, Member>(
            dimensions
        )
        private val dimensionMembers: MutableList<Array<Member>>

        /**
         * Decoding runs once, when the lazy parser is first created, and stores every decoded
         * member array.
         */
        init {
            dimensionMembers = ArrayList()
            val values = encoding.decode(data)
            while (values.hasNext()) {
                val m = values.next()
                dimensionMembers.add(m)
            }
        }

        override fun iterator(): Iterator<Array<Member>> {
            return dimensionMembers.iterator()
        }

        operator fun get(index: Int): Array<Member> {
            return dimensionMembers[index]
        }
    }
}
