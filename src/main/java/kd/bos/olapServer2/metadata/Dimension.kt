/*
 * Describes one cube dimension whose member questions (calculated members, dynamic calc,
 * aggregation shield and expression rules) are forwarded to the members collection each subclass
 * supplies. Tags and simple members come from a replaceable extension that starts empty until
 * resetExtendDimension installs one. Slow-evolving profiles are grouped by member name once, at
 * construction.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.metadata.extend.EmptyExtendDimension
import kd.bos.olapServer2.metadata.extend.IExtendDimension
import kd.bos.olapServer2.metadata.extend.LazyInitializedSimpleMemberCollection
import kd.bos.olapServer2.selects.ScopeDragonObjectBinding
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

abstract class Dimension(
        xId: Int,
        name: String,
        aliases: Collection<String>,
        position: Int,
        globalID: UUID,
        val allowNull: Boolean,
        val continuousData: Boolean,
        val dataFormat: String,
        val indexFormat: String,

        val tagDefinitions: TagDefinitionCollection,
        slowEvolvingProfiles: List<SlowEvolvingProfile>,

        val extendBucketsEntryId: Int,
        val extendEntriesEntryId: Int,

        val simpleMemberInfoId:Int,
        val autoCreateSimpleMember: Boolean,
        val simpleMemberCaseSensitive: Boolean,

        val treeEvolutionScopeModel: TreeEvolutionScopeModel

) : ComponentMetadata(xId, name, aliases, position, globalID) {

    fun getCaption(): String {
        throw RuntimeException();
    }

    fun getDescription(): String {
        throw RuntimeException();
    }

    /**
     * Fails with IllegalArgumentException when either format string is empty or the global ID
     * equals ComponentMetadata.null_ID.
     */
    init {
        StringValidator.validate(name)
        require(dataFormat.isNotEmpty())
        require(indexFormat.isNotEmpty())
        require(globalID != ComponentMetadata.null_ID)
    }

    /**
     * Every query below reads members on each access, so its answers are not cached here.
     */
    abstract val members: MemberCollection
    abstract val defaultMember: Member?

    fun isCalculatedMember(memberPosition: Int): Boolean {
        return members.isCalculatedMember(memberPosition);
    }

    val existAnyCalculatedMember: Boolean get() = members.existAnyCalculatedMember

    val isCalculatedMemberFilter: INumberSetFilter get() = members.isCalculatedMemberFilter

    val existAnyDynamicCalcMember: Boolean get() = members.existAnyDynamicCalcMember
    val existAnyDStoredMember: Boolean get() = members.existAnyDStoredMember

    val isDynamicCalcMemberFilter: INumberSetFilter get() = members.isDynamicCalcMemberFilter


    fun isDefinedAggShieldRule(memberPosition: Int) = members.isDefinedAggShieldRule(memberPosition)
    fun isDefinedExpressionRule(memberPosition: Int) = members.isDefinedExpressionRule(memberPosition)
    val hasAnyAggShieldRule: Boolean get() = members.hasAnyAggShieldRule
    val hasAnyEnabledRuleExpression: Boolean get() = members.hasAnyEnabledRuleExpression
    val hasAnyRuleExpression: Boolean get() = members.hasAnyRuleExpression


    /**
     * Filled by the first getOtherAggShieldRuleMasker call and never cleared.
     */
    private var _otherAggShieldRuleMasker: IAggShieldRuleMasker? = null


    fun getOtherAggShieldRuleMasker(otherRule: AggShieldRule.Other, dimensionCount: Int): IAggShieldRuleMasker {
        // Later calls return the cached masker whatever otherRule or dimensionCount they pass; the
        // bit set is built from dimensionCount and this dimension's position.
        return _otherAggShieldRuleMasker ?: CachedAggShieldRuleMasker(otherRule, ImmutableBitSet.createWithTrue(dimensionCount, position)).apply { _otherAggShieldRuleMasker = this }
    }


    /**
     * Until resetExtendDimension runs, tags come from EmptyExtendDimension.
     */
    private var _extendDimension: IExtendDimension = EmptyExtendDimension;

    internal val scopeDragonBindings: ScopeDragonObjectBinding by lazy { ScopeDragonObjectBinding(members) }

    val tags get() = _extendDimension.getTags()

    fun resetExtendDimension(newValue: IExtendDimension) {
        _extendDimension = newValue;
        // Only a dimension whose extendBucketsEntryId is not -1 gets a lazily filled simple-member
        // collection over the new extension; any other dimension passes null.
        members.resetSimpleMembers(if (isSupportSimpleMember) LazyInitializedSimpleMemberCollection(newValue, members) else null)
    }

    val isSupportSimpleMember get() = extendBucketsEntryId !=-1


    /**
     * Each member's profiles keep their input order, and keys are ordered by the first appearance
     * of each name.
     */
    private val slowEvolvingProfilesByMember: Map<String, List<SlowEvolvingProfile>> = slowEvolvingProfiles.groupBy { it.memberName }

    /**
     * Output is grouped by member rather than in the original order: profiles A(x), B(y), C(x)
     * yield A, C, B.
     */
    val slowEvolvingProfiles get() = slowEvolvingProfilesByMember.values.asSequence().flatten();

    fun getSlowEvolvingProfiles(member: Member): List<SlowEvolvingProfile>? {
        // the ownership check only runs while tracing is enabled
        if (DebugContext.traceEnabled) {
            require(member.dimension == this)
        }
        // Lookup is by name only; null means no profile names this member.
        return slowEvolvingProfilesByMember[member.name];
    }

    override fun toString() = "Dimension[${position}]:${name} (RealCount=${members.realCount},AllowNull=${allowNull})"

    companion object {
        /**
         * Throws the dimensionException_1 runtime exception when the resolved member is a simple
         * member, so callers only receive standard members.
         */
        fun getStandardMember(dimension: Dimension, name: String): Member = dimension.members.get(name).apply {
            if (isSimpleMember) throw Res.getRuntimeException(Res.dimensionException_1, dimension.name, name)
        }

        /**
         * Both keys depend only on position, so dimensions at the same position share a key.
         */
        val Dimension.mainKeyId: Long get() = LongMapKeyConverter.mainKeyToLong(position)

        val Dimension.indexKeyId: Long get() = LongMapKeyConverter.indexKeyToLong(position)
    }
}
