/*
 * Splits one dimension's members into partitions and maps each member position to a partition
 * index, so that cube keys can be routed. The constructor fills a PartitionGroupCollection in a
 * fixed order: named groups first, then hash buckets, then one partition for each member still
 * left. The resulting array is shared with every SimpleLevelPartitionItem and is read by match. An
 * optional filter decides whether the chained next level may split a partition further.
 */
package kd.bos.olapServer2.metadata.partitions

import java.util.regex.Pattern
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.AbstractMetadata
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.builds.SimpleLevelPartitionBuilder
import kd.bos.olapServer2.metadata.builds.SimpleLevelPartitionBuilder.FilterItem
import kd.bos.olapServer2.metadata.builds.SimpleLevelPartitionBuilder.GroupItem

class SimpleLevelPartitionMetadata(
    xId: Int,
    val dimension: Dimension,
    val drillDownFilter: String?,
    val group: String?,
    val hashSize: Int,
    val next: SimpleLevelPartitionMetadata?
) : AbstractMetadata(xId), ICubePartitionMetadata {
    companion object {
        /**
         * Hash partition keys are built as dimension name + this + bucket number, for example
         * Org_Hash3 for dimension Org, bucket 3.
         */
        const val hashSign = "_Hash"
    }

    /**
     * Indexed by member position; each value is an index into _partitionItems.
     */
    private val _memberToPartitionMap: UShortArray
    private val _partitionItems: List<SimpleLevelPartitionItem>
    private val _drillDownFilter: DrillDownFilter?
    override fun createPartitionItems(): Iterable<IPartitionItem> {
        return _partitionItems
    }

    /**
     * Compares only the construction settings; next and xId take no part.
     */
    override fun equalsMetadata(other: ICubePartitionMetadata): Boolean {
        return other is SimpleLevelPartitionMetadata
                && dimension == other.dimension
                && drillDownFilter == other.drillDownFilter
                && group == other.group
                && hashSize == other.hashSize
    }

    /**
     * Reads the member position stored at this dimension's slot in keys and returns its partition
     * index; context is ignored.
     */
    override fun match(keys: IDimensionKeys, context: Array<Any?>?): Int {
        return _memberToPartitionMap[keys[dimension.position]].toInt()
    }

    /**
     * Returns null when there is no next level or the filter rejects the item; with no filter,
     * every item may drill down.
     */
    fun drillDown(item: IPartitionItem, parent: CombinedPartitionItem?): CombinedCubePartitionMetadata? {
        return next?.takeIf {
            _drillDownFilter?.run {
                canDrillDown(
                    item.key,
                    CachePartitionItem.peelDSCachePartition(parent?.key)
                )
            } ?: true
        }?.run { CombinedCubePartitionMetadata(this, ::drillDown) }
    }

    /**
     * setGroup never overwrites an assigned member, so explicit groups beat hash buckets, and the
     * last apply() leaves no position unassigned.
     */
    init {
        val groupItemObj = PartitionGroupCollection(dimension)
        group?.run { groupItemObj.apply(SimpleLevelPartitionBuilder.deserializeGroups(this)) }
        groupItemObj.apply(hashSize)
        groupItemObj.apply()
        _memberToPartitionMap = groupItemObj.memberToPartitionMap
        _partitionItems = groupItemObj.partitionItems
        // Null or empty filter text means no filter.
        _drillDownFilter = if (drillDownFilter.isNullOrEmpty()) null else DrillDownFilter().apply {
            apply(drillDownFilter)
        }
    }

    private class PartitionGroupCollection(val dimension: Dimension) {
        // UShort.MAX_VALUE marks a member that has no partition yet
        private val _memberToPartitionMap =
            ShortArray(dimension.members.nextUnusedPosition) { -1 }.asUShortArray()
        private val _partitionItems: MutableList<SimpleLevelPartitionItem> = ArrayList()

        val memberToPartitionMap
            get() = _memberToPartitionMap
        val partitionItems: List<SimpleLevelPartitionItem>
            get() = _partitionItems

        /**
         * Each group gets a partition id before any matching, so a group that matches nothing
         * still yields an empty partition.
         */
        fun apply(source: GroupItem) {
            source.entries.forEach { p ->
                FilterItemObj().run {
                    apply(p.value)
                    groupBy(newId(p.key), this)
                }
            }
        }

        /**
         * Buckets unassigned members by position % hashSize, for example position 6 with hashSize
         * 4 goes to bucket 2. Only buckets that receive a member get a partition, and a hashSize
         * of zero or less skips bucketing.
         */
        fun apply(hashSize: Int) {
            if (hashSize > 0) {
                val createdPartitions = HashMap<String, SimpleLevelPartitionItem>()
                getUngroupItems().forEach { member ->
                    val p = member.position % hashSize
                    val key = dimension.name + hashSign + p
                    val partitionItem =
                        createdPartitions.getOrPut(key) { _partitionItems[newId(key).toInt()] }
                    setGroup(partitionItem.id.toShort().toUShort(), member)
                }
            }
        }

        fun apply() {
            getUngroupItems().forEach { member ->
                val key = member.name
                setGroup(newId(key), member)
            }
        }

        private fun newId(key: String): UShort {
            val id = _partitionItems.size
            // Ids stay below UShort.MAX_VALUE because that value marks an unassigned member.
            require(id < UShort.MAX_VALUE.toInt())
            _partitionItems.add(SimpleLevelPartitionItem(dimension, _memberToPartitionMap, id, key))
            return id.toShort().toUShort()
        }

        // Members not yet assigned to any partition
        private fun getUngroupItems() = iterator {
            val size = _memberToPartitionMap.size
            for (index in 0 until size) {
                if (_memberToPartitionMap[index] == UShort.MAX_VALUE) {
                    yield(dimension.members[index])
                }
            }
        }

        /**
         * Returns false and changes nothing when the member already has a partition, so the first
         * assignment wins.
         */
        private fun setGroup(groupId: UShort, member: Member): Boolean {
            require(groupId != UShort.MAX_VALUE)
            require(member.dimension === dimension)
            val p = member.position
            if (_memberToPartitionMap[p] == UShort.MAX_VALUE) {
                _memberToPartitionMap[p] = groupId
                return true
            }
            return false
        }

        private fun groupBy(groupId: UShort, source: FilterItemObj) {
            // Names not found in the dimension are skipped. Each pattern must match the whole name
            // and scans only members that are still unassigned, so earlier names and patterns take
            // precedence.
            source.fixedItems.forEach { name ->
                dimension.members.tryGet(name)?.apply { setGroup(groupId, this) }
            }
            source.regexItems.forEach { p ->
                getUngroupItems().forEach {
                    val math = p.matcher(it.name)
                    if (math.matches()) {
                        setGroup(groupId, it)
                    }
                }
            }
        }
    }

    private class FilterItemObj {
        val fixedItems: MutableList<String> = ArrayList()
        val regexItems: MutableList<Pattern> = ArrayList()

        fun apply(source: FilterItem) {
            source.forEach { item ->
                if (item.run { length > 2 && startsWith('{') && endsWith('}') }) {
                    val s = item.substring(1, item.length - 1)

                    val pattern = Pattern.compile(s)
                    regexItems.add(pattern)
                } else {
                    fixedItems.add(item)
                }
            }
        }
    }

    private class DrillDownFilter {
        val fixedItems = HashSet<String>()
        val regexItems: MutableList<Pattern> = ArrayList()

        fun apply(drillDownFilter: String): DrillDownFilter {
            val source = SimpleLevelPartitionBuilder.deserializeFilter(drillDownFilter)
            source.forEach { item ->
                if (item.run { length > 2 && startsWith('{') && endsWith('}') }) {
                    val s = item.substring(1, item.length - 1)
                    val pattern = Pattern.compile(s)
                    regexItems.add(pattern)
                } else {
                    fixedItems.add(item)
                }
            }
            return this
        }

        /**
         * Tests parent&item when a parent name exists (for example P1&M2), otherwise the bare item
         * name, against exact names and full-match patterns.
         */
        fun canDrillDown(itemName: String, parentName: String?): Boolean =
            (if (parentName.isNullOrEmpty()) itemName else "${parentName}&${itemName}").let { name ->
                fixedItems.contains(name) ||
                        regexItems.find { p -> p.matcher(name).matches() } != null
            }
    }
}
