/*
 * Holds the state of dropping members from one dimension of a cube while the event runs its
 * before, core and after phases inherited from MetadataEvent. Handlers read the constructor inputs
 * and record what they find through the mark and add methods: whether rows reference the members,
 * whether a member bitmap must be dropped, and which partition keys to delete, retain or rebuild.
 * Each partition list stays null until its first key is added, so readers must treat null as
 * empty. The flags only ever go from false to true.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member

class DropMemberEvent(
    /**
     * 立方体类别文件路径
     */
    val cubePath: String,

    val dimension: Dimension,

    /**
     * 是否为分区维度
     */
    val isPartitionDimension: Boolean,

    val dropMembers: Array<Member>,



    val allowDropMemberWhenRowReferenced: Boolean = false
    ) : MetadataEvent() {
    private var _hasReference = false
    private var _requiredDropMemberBitmap = false
    private var _deletePartitions: MutableList<String>? = null
    private var _retainPartitions1: MutableList<String>? = null
    private var _retainPartitions2: MutableList<String>? = null
    private var _rebuildPartitions: MutableList<String>? = null

    /**
     * Computed on first access: every member from the lowest position among dropMembers up to
     * nextUnusedPosition. For example, dropping positions 5 and 8 when the next unused position is
     * 10 yields the members at 5 through 9. It throws on empty dropMembers because of minOf, and
     * fails the require when the dimension supports simple members.
     */
    val associateMembers : Lazy<Array<Member>> = lazy {
        val minFixedNumber: Int = dropMembers.minOf { m -> m.position }
        require(!dimension.isSupportSimpleMember)
        val count = dimension.members.nextUnusedPosition - minFixedNumber
        Array<Member>(count, kotlin.run { { i -> dimension.members[i + minFixedNumber] } })
    }

    val hasReference: Boolean
        get() = _hasReference

    fun markHasReference() {
        _hasReference = true
    }

    val requiredDropMemberBitmap: Boolean
        get() = _requiredDropMemberBitmap

    fun markRequiredDropMemberBitmap() {
        _requiredDropMemberBitmap = true
    }

    val deletePartitions: List<String>? get()= _deletePartitions

    fun addDeletePartition(key: String) {
        val partitions = _deletePartitions
        if (partitions == null) {
            _deletePartitions = mutableListOf(key)
        } else {
            partitions.add(key)
        }
    }

    val retainPartitions1: List<String>? get() = _retainPartitions1

    fun addRetainPartition1(key: String) {
        val partitions = _retainPartitions1
        if (partitions == null) {
            _retainPartitions1 = mutableListOf(key)
        } else {
            partitions.add(key)
        }
    }

    val retainPartitions2: List<String>? get()= _retainPartitions2

    fun addRetainPartition2(key: String) {
        val partitions = _retainPartitions2
        if (partitions == null) {
            _retainPartitions2 = mutableListOf(key)
        } else {
            partitions.add(key)
        }
    }

    val rebuildPartitions: List<String>? get()= _rebuildPartitions

    fun addRebuildPartition(key: String) {
        val partitions = _rebuildPartitions
        if (partitions == null) {
            _rebuildPartitions = mutableListOf(key)
        } else {
            partitions.add(key)
        }
    }
}
