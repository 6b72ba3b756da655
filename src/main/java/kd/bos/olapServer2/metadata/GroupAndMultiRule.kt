/*
 * Builds lazily, and only once, per-member shield bit sets for the group-by dimension, based on
 * which Period members count as past periods. The first call to createAggShieldMemberRule runs
 * endBuild. endBuild walks the Period member trees from their roots, uses setAggShieldRule to sort
 * members into three sets, and pairs each set with a BlackList rule. The shielded dimensions of
 * these rules narrow step by step, first leaving out Year and then also Period. initBitSets turns
 * each rule into a bit set over dimension positions and stores it at each listed member's
 * position. The result, together with the group-by position, goes into a
 * GroupAndMultiRuleAggShieldRuleMasker.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.ImmutableBitSet
import kd.bos.olapServer2.collections.objectModel.ImmutableArray
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit

class GroupAndMultiRule(xId: Int,
                        name: String,
                        val pastPeriods: Array<String>,
                        val groupByDimension: Dimension,
                        private val dimensions: DimensionCollection) : AggShieldRule(xId, name) {
    private val groupByDimensionPosition = groupByDimension.position
    /**
     * Both arrays are assigned only by endBuild, so they must be read only after checkEndBuild.
     * Reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var storedShieldRules: Array<Pair<AggShieldRule, Array<Member>>>
    private lateinit var aggShieldRules: Array<Pair<AggShieldRule, Array<Member>>>

    /**
     * Works recursively and returns true when the node is fully past. A node is fully past when it
     * is itself a past period, or when it is calculated and every factor of its original
     * expression is fully past. For example, if Q1 = Jan+Feb+Mar and all three are past, Q1, Jan,
     * Feb and Mar go into set 0 and Jan, Feb and Mar into set 1. If only Jan is past, Jan goes
     * into set 2 and the call returns false.
     */
    private fun setAggShieldRule(node: Member, memberSets: Array<HashSet<Member>>, pastPeriodsSet: Set<String>): Boolean {
        if (pastPeriodsSet.contains(node.name)) {
            memberSets[0].add(node);
            return true;
        }

        if (node.storageType.isCalculated) {
            val originalExp: ExpressionUnit? = node.tryGetOriginal()
            if (originalExp != null) {
                val aggFactors = originalExp.factors
                // mapNotNull calls the recursion on every factor with no short-circuit, so nested
                // members are sorted even when a sibling factor is not past.
                val pastPeriodList = aggFactors.mapNotNull { it -> if (setAggShieldRule(it.factor, memberSets, pastPeriodsSet)) it.factor else null }
                // 所有因子都需要屏蔽
                if (pastPeriodList.size == aggFactors.size) {
                    memberSets[0].add(node);
                    for (aggFactor in aggFactors) {
                        memberSets[0].add(aggFactor.factor)
                        memberSets[1].add(aggFactor.factor)
                    }
                    return true;
                }

                // 部分因子需要屏蔽
                if (pastPeriodList.size < aggFactors.size) {
                    for (member in pastPeriodList) {
                        memberSets[2].add(member)
                    }
                    return false;
                }

                throw RuntimeException()
            }
        }

        // Stored members that are not past, and calculated members with no original expression,
        // are added to no set.
        return false;
    }

    /// 获取没有父节点的成员
    private fun findRootNotes(members: MemberCollection): List<Member> {
        // Starts from every member and removes each one that appears as a factor of a calculated
        // member's original expression, so only members used by no formula remain. An empty
        // collection gives an empty list.
        val memberSet = members.toHashSet()
        members.forEach {
            if (it.storageType.isCalculated) {
                val unit = it.tryGetOriginal();
                if (unit == null) {
                    return@forEach;
                }

                val factors = unit.factors;
                if (factors == null) {
                    return@forEach;
                }

                for (aggFactor in factors) {
                    memberSet.remove(aggFactor.factor)
                }
            }
        }

        return memberSet.toList();
    }

    private fun isShieldedDimension(dimensionName: String): Boolean {
        // The check is case-sensitive and excludes only these three exact names, so every other
        // dimension is shielded.
        return dimensionName != "Entity" &&
                dimensionName != "Process" &&
                dimensionName != "AuditTrail";
    }

    /**
     * Double-checked flag. The unlocked read skips the lock once the build is done. It is set only
     * after endBuild finishes, so a thread that sees true also sees the assigned rule arrays.
     */
    @Volatile
    private var _isEndBuild = false;

    private fun checkEndBuild() {
        if (_isEndBuild)
            return;

        synchronized(this) {
            // Checked again under the lock so that concurrent first callers run endBuild only
            // once.
            if (!_isEndBuild) {
                endBuild();
                _isEndBuild = true;
            }
        }
    }

    private fun endBuild() {
        val periodDimension = dimensions["Period"]
        val periodMembers = periodDimension.members
        // Past period names that are missing from Period, or that name calculated members, are
        // dropped, so they never match directly.
        val pastPeriodsSet = pastPeriods.filter { periodMembers.contains(it) && periodMembers[it].storageType.isStored }.toSet()
        val storedShieldNoneMembers = HashSet<Member>();

        val aggShieldNoneMembers1 = HashSet<Member>();

        val aggShieldNoneMembers2 = HashSet<Member>();
        // Index 0 feeds the stored rule, index 1 feeds aggRule1 and index 2 feeds aggRule2.
        // setAggShieldRule relies on this order.
        val memberSets = arrayOf(storedShieldNoneMembers, aggShieldNoneMembers1, aggShieldNoneMembers2)


        val rootNotes = findRootNotes(periodMembers);

        for (rootNote in rootNotes) {
            // A calculated root always goes into set 1, whatever the recursion returns. A stored
            // root goes into sets 0 and 1 only when it is a past period.
            if (rootNote.storageType.isCalculated) {
                setAggShieldRule(rootNote, memberSets, pastPeriodsSet)
                memberSets[1].add(rootNote)
            } else {
                if (pastPeriodsSet.contains(rootNote.name)) {
                    memberSets[0].add(rootNote)
                    memberSets[1].add(rootNote)
                }
            }
        }

        val shieldDimension0 = dimensions.filter { isShieldedDimension(it.name) }
        val aggRule0 = BlackList(
                -1,
                "${name}_other0",
                dimensions,
                ImmutableArray(shieldDimension0.toTypedArray())
        )

        val storedRules = arrayOf(Pair<AggShieldRule, Array<Member>>(aggRule0, storedShieldNoneMembers.toTypedArray()));

        val shieldDimension1 = dimensions.filter { it.name != "Year" && isShieldedDimension(it.name) }
        val aggRule1 = BlackList(
                -1,
                "${name}_other1",
                dimensions,
                ImmutableArray(shieldDimension1.toTypedArray())
        )

        val shieldDimension2 = dimensions.filter { it.name != "Year" && it.name != "Period" && isShieldedDimension(it.name) }
        val aggRule2 = BlackList(
                -1,
                "${name}_other2",
                dimensions,
                ImmutableArray(shieldDimension2.toTypedArray())
        )
        // aggRule2 comes after aggRule1, so initBitSets gives its bit set to any member that is in
        // both set 1 and set 2.
        val aggRules = arrayOf(Pair<AggShieldRule, Array<Member>>(aggRule1, aggShieldNoneMembers1.toTypedArray()), Pair<AggShieldRule, Array<Member>>(aggRule2, aggShieldNoneMembers2.toTypedArray()))


        storedShieldRules = storedRules;
        aggShieldRules = aggRules;
    }

    override fun createAggShieldMemberRule(member: Member): IAggShieldRuleMasker {
        checkEndBuild()
        // A single all-false set is shared as the default for every position not named by any
        // rule.
        val notMatchBitSet = ImmutableBitSet.createWithFalse(dimensions.count)
        val aggBitSets: Array<ImmutableBitSet> = aggShieldRules.initBitSets(notMatchBitSet, dimensions)
        val storedBitSets: Array<ImmutableBitSet> = storedShieldRules.initBitSets(notMatchBitSet, dimensions)
        return GroupAndMultiRuleAggShieldRuleMasker(this, groupByDimensionPosition, aggBitSets, storedBitSets)
    }

    private fun Array<Pair<AggShieldRule, Array<Member>>>.initBitSets(
        notMatchBitSet: ImmutableBitSet,
        dimensions: DimensionCollection
    ): Array<ImmutableBitSet> {
        // Throws IllegalArgumentException when the group-by dimension supports simple members.
        require(!groupByDimension.isSupportSimpleMember)
        // Sized by nextUnusedPosition so that any member position of the group-by dimension is a
        // valid index.
        val bitSets: Array<ImmutableBitSet> = Array(groupByDimension.members.nextUnusedPosition) { notMatchBitSet }
        for (rule in this) {
            val shieldRule = rule.first;
            val members = rule.second;

            // All maps to all-false and None to all-true. BlackList maps to true only at the
            // positions of its shielded dimensions. Any other rule type throws.
            val emptyBitSet: ImmutableBitSet = when (shieldRule) {
                is AggShieldRule.All -> notMatchBitSet
                is AggShieldRule.None -> ImmutableBitSet.createWithTrue(dimensions.count)
                is BlackList -> ImmutableBitSet.createWithFalse(dimensions.count, *IntArray(shieldRule.shieldDimensions.count) { shieldRule.shieldDimensions[it].position })
                else -> throw RuntimeException()
            }
            // Later rules overwrite earlier ones for the same member position.
            for (mem in members) {
                bitSets[mem.position] = emptyBitSet;
            }
        }

        return bitSets
    }
}
