package kd.bos.olapServer2.memoryMappedFiles

/**
 * Numbers the tuples of member positions of some dimensions densely from 0: each dimension is a
 * digit whose value is the member's place in the dimension's sorted members and whose radix is the
 * member count. max is the number of tuples.
 */
class IntArrayEncoder(dimAndMembers: Array<IntArray>) {

    private val _members: Array<IntArray> = Array(dimAndMembers.size) { dimAndMembers[it].copyOf().apply { sort() } }
    private val _carries: IntArray = IntArray(dimAndMembers.size)

    val max: Int

    init {
        var carry = 1L
        _members.forEachIndexed { i, members ->
            require(members.isNotEmpty())
            _carries[i] = carry.toInt()
            carry *= members.size
            // Every tuple number must be an Int index.
            require(carry <= Int.MAX_VALUE)
        }
        max = carry.toInt()
    }

    /**
     * The number of the tuple pos; every position must be one of its dimension's members.
     */
    fun toX(pos: IntArray): Int {
        require(pos.size == _members.size)
        var result = 0
        for (i in _members.indices) {
            val value = _members[i].binarySearch(pos[i])
            require(value >= 0) { "member ${pos[i]} of dimension $i is not in the sub cube" }
            result += _carries[i] * value
        }
        return result
    }
}
