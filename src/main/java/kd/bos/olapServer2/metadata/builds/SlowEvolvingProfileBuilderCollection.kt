/*
 * Builds and edits the slowly changing profiles of dimension members, kept as builders over an
 * XObjectList. Profiles enter either from existing metadata through from or one at a time through
 * getOrAdd, which keys each profile on the pair of member name and property. build turns every
 * builder back into a SlowEvolvingProfile in list order, removeByMembers drops the profiles of
 * deleted members, and endBuild runs after a dimension has been built.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.SlowEvolvingProfile
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList

class SlowEvolvingProfileBuilderCollection(items: XObjectList) : XObjectViewList<SlowEvolvingProfileBuilder>(items,
    { x -> SlowEvolvingProfileBuilder(x) }) {


    /**
     * 从元数据中构建
     */
    fun from(source: Sequence<SlowEvolvingProfile>) {
        // Appends to what is already held without clearing it, so calling this twice duplicates
        // entries.
        source.forEach { add(SlowEvolvingProfileBuilder(it)) }
    }

    /**
     * 构建Metadata
     */
    fun build(): List<SlowEvolvingProfile> {
        // Index-based construction keeps the built list in the same order as the builders.
        val items = List(this.size) {
            this[it].build()
        }
        return items
    }

    /**
     * 在构建完成维度末尾进行处理
     */
    fun endBuild(currentDimension: Dimension, dimensions: DimensionCollection) {
        // Iterates the profiles already built on the dimension, not the builders in this
        // collection, and lets each one finish against the full dimension set.
        for (profile in currentDimension.slowEvolvingProfiles) {
            profile.endBuild(currentDimension, dimensions)
        }
    }

    /**
     * 获取或添加成员缓慢渐变的属性
     */
    fun getOrAdd(member: MemberBuilder, property: String): SlowEvolvingProfileBuilder {
        val memberName = member.name
        // Rejects a blank property or one longer than 50 characters; for example, a property of 51
        // characters throws IllegalArgumentException before any lookup.
        require(!(property.isBlank() || property.length > 50)) { "SlowEvolvingProfile.property isBlank or length > 50" }
        // A linear search on the (memberName, property) pair, so an existing entry is returned and
        // no duplicate is added.
        return firstOrNull { p -> p.memberName == memberName && p.property == property }
            ?: SlowEvolvingProfileBuilder().also {
                it.memberName = memberName
                it.property = property
                this.add(it)
            }
    }

    /**
     * 移除成员的缓慢渐变
     */
    fun removeByMembers(dropMember: Set<String>) {
        // Drops every profile whose member is in the set; an empty set removes nothing.
        this.removeIf { dropMember.contains(it.memberName) }
    }
}
