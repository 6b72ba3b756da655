/*
 * Holds virtual members placed after the positions their owner collection already uses, and looks
 * them up by name or by position. addVirtualMember rejects names the owner already has, appends
 * the members, indexes them by name, and then rebuilds frozen filters of calculated and
 * dynamic-calc members. The lateinit filter getters work only after at least one add. The
 * companion finds an owner's collection through the current OlapContext, falls back to an empty
 * collection, and can create an "ALL" member on demand.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.RoaringBitmapFilterMemberCollection
import kd.bos.olapServer2.tools.Res

class VirtualMemberCollection(val owner: MemberCollection) : MetadataCollection<Member>() {
    /**
     * Captured once at construction, so virtual positions start where the owner's positions end.
     * For example, with start 100, get(102) returns element[2].
     */
    private val start = owner.nextUnusedPosition
    private var element: Array<VirtualMember> = arrayOf()
    private val nameMap: NamedMap<Member> = NamedMap(0, Member::name)

    /**
     * Reading isCalculatedMemberFilter or isDynamicCalcMemberFilter before any addVirtualMember
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var _isCalculatedMemberFilter: DimensionFilter
    private val _existAnyCalculatedMember: LazyInitializedValue<Boolean> = LazyInitializedValue()
    private lateinit var _isDynamicCalcMemberFilter: DimensionFilter
    private val _existAnyDynamicCalcMember: LazyInitializedValue<Boolean> = LazyInitializedValue()

    private fun resetCache() {
        val calculatedMemberList = DimensionFilter(owner.parent, RoaringBitmapFilterMemberCollection(this))
        val dynamicCalcMemberList = DimensionFilter(owner.parent, RoaringBitmapFilterMemberCollection(this))
        var existAnyCalcMember = false
        var existAnyDynCalcMember = false

        // A member goes into the dynamic-calc filter only if it has already passed isCalculated.
        for(member in this){
            if(member.storageType.isCalculated) {
                calculatedMemberList.members.add(member)
                existAnyCalcMember = true

                if(member.storageType == MemberStorageTypes.DynamicCalc){
                    dynamicCalcMemberList.members.add(member)
                    existAnyDynCalcMember = true
                }
            }
        }
        // Both filters are rebuilt from the whole collection on every add and then frozen.
        calculatedMemberList.freeze()
        _isCalculatedMemberFilter = calculatedMemberList
        _existAnyCalculatedMember.value = existAnyCalcMember

        dynamicCalcMemberList.freeze()
        _isDynamicCalcMemberFilter = dynamicCalcMemberList
        _existAnyDynamicCalcMember.value = existAnyDynCalcMember
    }
    val isCalculatedMemberFilter: DimensionFilter
        get() = _isCalculatedMemberFilter
    val existAnyCalculatedMember: Boolean
        get() = _existAnyCalculatedMember.value
    val isDynamicCalcMemberFilter: DimensionFilter
        get() = _isDynamicCalcMemberFilter
    val existAnyDynamicCalcMember: Boolean
        get() = _existAnyDynamicCalcMember.value

    fun addVirtualMember(vararg newMembers: VirtualMember) {
        for(member in newMembers) {
            // Only the owner's names are checked, not names already in this virtual collection.
            if(owner.tryGet(member.name) != null)
                throw Res.getRuntimeException(Res.virtualMemberCollectionException_1, member.name)
        }
        element += newMembers
        nameMap.addAll(newMembers.toList())

        resetCache()
    }

    override val count: Int get() = element.size

    override fun get(index: Int): Member {
        // Positions below start belong to the owner; an index past the last virtual member fails
        // on the array bounds.
        require(index >= start)
        return element[index - start]
    }

    override fun get(name: String): Member = nameMap.tryGet(name)
            ?: throw Res.getRuntimeException(Res.metadataCollectionException_4, owner.parent, name)

    override fun tryGet(name: String): Member? = nameMap.tryGet(name)

    override fun contains(name: String): Boolean = nameMap.contains(name)

    override fun iterator(): Iterator<Member> = element.iterator()

    companion object {
        // This never creates a collection: if there is no VirtualMemberContext, or no entry for
        // this owner, it returns the shared empty collection.
        operator fun get(owner: MemberCollection): MetadataCollection<Member> =
                OlapContext.tryGetContext(VirtualMemberContext::class.java)
                        ?.tryGet(owner) ?: EmptyVirtualMemberCollection

        fun tryGetMemberOrAddVirtualMember(owner: MemberCollection, memberName: String): Member? =
            owner.tryGet(memberName)
                    ?: if(memberName.equals("ALL", true)) {
                        OlapContext.tryGetContext(VirtualMemberContext::class.java)
                                ?.getOrAdd(owner)?.let {
                                    // createALLMember is the extension declared on
                                    // MemberCollection's companion, brought into scope by with.
                                    val all = with(MemberCollection) { owner.createALLMember() }
                                    it.addVirtualMember(all)
                                    all
                                }
                    }
                    else null

        // Throws with the owner's dimension name when both the lookup and the ALL creation give
        // nothing.
        fun getMemberOrAddVirtualMember(owner: MemberCollection, memberName: String): Member =
                tryGetMemberOrAddVirtualMember(owner, memberName)
                        ?: throw Res.getRuntimeException(Res.metadataCollectionException_4, owner.parent.name, memberName)
    }
}
