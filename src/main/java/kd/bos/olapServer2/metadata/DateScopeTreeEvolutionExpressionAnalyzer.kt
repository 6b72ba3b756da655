/*
 * Splits the members of a dimension whose tree changes by date into date-bounded proxy members.
 * For each dynamically calculated member, it records which proxies it adds or subtracts.
 * Construction parses every member once. A stored member becomes one segment covering the whole
 * timeline. A dynamic member gets its own segment list and a factor list built from its aggregate
 * or piecewise formula. Piecewise formulas are first flattened into ordered date pieces, and their
 * ranges drive getOrCutProxyMembers and getInScopeMemberID, which split segments on demand. Every
 * split copies the old proxy's consumers, so all factor lists stay complete. The four fields are
 * shared state that every splitting path changes together, and the public getters read them after
 * init.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.collections.IntHashMap
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.IDateValueGetter
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnitV2
import kd.bos.olapServer2.metadata.expressions.StoredUnit
import kd.bos.olapServer2.query.models.DimensionFilter
import kotlin.math.max

/**
 * All work happens in init, so the getters only read finished tables. Date ranges are half-open
 * throughout, with -1 as the earliest lower limit and Int.MAX_VALUE as the open end.
 */
class DateScopeTreeEvolutionExpressionAnalyzer(
    private val members: MemberCollection,
    private val scenarioType: ScenarioTypes) {

    /**
     * Keyed by member position, and only for dynamically calculated members: the signed proxy IDs
     * whose values make up that member. A list grows when cut splits a proxy the member already
     * uses.
     */
    private val factorLists = IntHashMap<MutableList<MemberIDAndOperator>>()
    /**
     * Maps every ID, whether a member position or a proxy ID, to the member it slices and to the
     * dynamic members that consume it, with their signs.
     */
    private val proxyMemberToTargetMap = IntHashMap<ProxyMember>()
    /**
     * For each member position, the date segments as (lowerLimit, memberID), sorted by lowerLimit
     * with the first at -1. A memberID of -1 marks a dynamic member's segment that has no proxy
     * yet. An empty list means the member is not parsed yet.
     */
    private val dateValueMemberIDPairsList = Array(members.nextUnusedPosition) {
        mutableListOf<DateValueMemberIDPair>()
    }
    /**
     * New proxy IDs start after the last member position, so they never clash with real members.
     */
    private var nextProxyMemberID = members.nextUnusedPosition

    init {
        // Every member is registered as its own proxy before parsing, so factors can be looked up
        // by position while their owners are still unparsed.
        members.forEach {
            proxyMemberToTargetMap.set(it.position, ProxyMember(it, mutableListOf()))
        }
        require(members.parent.treeEvolutionScopeModel == TreeEvolutionScopeModel.DateScope)
        // parse recurses into factors, so a member may already be parsed when its turn comes here;
        // the check at the start of parse then skips it.
        members.forEach { parse(it) }
    }

    private fun parse(parent: Member) {
        // The segment list doubles as the visited marker.
        val dateValueMemberIDPair = dateValueMemberIDPairsList[parent.position]
        if (dateValueMemberIDPair.isNotEmpty()) {
            return
        }
        // A stored member keeps its own position as the single proxy over the whole timeline.
        if (parent.realStorageType(scenarioType) != MemberStorageTypes.DynamicCalc) {
            dateValueMemberIDPair.add(DateValueMemberIDPair(-1, parent.position))
            return
        }
        // The member is marked before its factors are parsed, so a recursive parse that reaches it
        // again returns at once instead of looping.
        dateValueMemberIDPair.add(DateValueMemberIDPair(-1, -1))
        val factorList = mutableListOf<MemberIDAndOperator>()
        // A second factor list for the same position would mean the member was parsed twice, so
        // this fails fast.
        require(factorLists.set(parent.position, factorList) == null)

        // A dynamic member without an original expression keeps an empty factor list.
        val original = parent.tryGetOriginal() ?: return
        when (original) {
            is AggExpressionUnit -> {
                // A plain aggregate applies to all dates, so its factors are resolved over the
                // full range from -1 to Int.MAX_VALUE.
                val res = parseAggExpressionUnit(original.factors, -1, Int.MAX_VALUE)
                res.forEach {
                    factorList.add(it)
                    // Each proxy used records the parent as a consumer with the same sign. cut
                    // relies on this to push later splits into this factor list.
                    requireNotNull(proxyMemberToTargetMap[it.id]).target.add(MemberIDAndOperator.create(parent.position, it.operator))
                }
            }
            is PiecewiseExpressionUnit -> {
                // The result is sorted by lowerLimit, and each piece is valid until the next
                // piece's lowerLimit.
                val dateValueExpressionPairs = tiePiecewiseExpression(original)
                // The factors of a V2 unit's base expression are prepended to every aggregate
                // piece.
                val commonFactors = if (original is PiecewiseExpressionUnitV2) {
                    original.baseExpression?.factors ?: listOf()
                } else {
                    listOf()
                }
                // For pieces (-1, S), (10, A), (20, S), the ranges are [-1,10), [10,20) and [20,
                // Int.MAX_VALUE).
                dateValueExpressionPairs.forEachIndexed { index, pair ->
                    val endDate = if (index == dateValueExpressionPairs.size - 1) {
                        Int.MAX_VALUE
                    } else {
                        dateValueExpressionPairs[index + 1].lowerLimit
                    }
                    val res = when (pair.expression) {
                        is AggExpressionUnit -> {
                            parseAggExpressionUnit(commonFactors + pair.expression.factors, pair.lowerLimit, endDate)
                        }
                        is StoredUnit -> {
                            // A stored piece stands for the parent's own values in that range. The
                            // parent's segment list is cut at the piece bounds, and each resulting
                            // proxy is added with PLUS.
                            getOrCutProxyMembers(dateValueMemberIDPair, parent, pair.lowerLimit, endDate).map {
                                MemberIDAndOperator.create(it, AggOperators.PLUS)
                            }
                        }
                        else -> throw RuntimeException("javaClass")
                    }

                    res.forEach {
                        factorList.add(it)
                        requireNotNull(proxyMemberToTargetMap[it.id]).target.add(MemberIDAndOperator.create(parent.position, it.operator))
                    }
                }
            }
            else -> throw RuntimeException("javaClass")
        }
    }

    /**
     * Returns the proxy IDs that exactly cover [startDate, endDate) in one member's segments,
     * cutting at both bounds and giving unproxied segments IDs. Example: list [(-1,-1)] and range
     * [5,10). The cut at 5 adds (5,a). The cut at 10 turns that segment into (5,b) and appends
     * (10,a). a now lies after 10 and is subtracted, so the result is [b].
     */
    private fun getOrCutProxyMembers(
        list: MutableList<DateValueMemberIDPair>,
        member: Member,
        startDate: Int,
        endDate: Int
    ): List<Int> {
        // Precondition: startDate is not below the first lower limit, which is -1.
        var beginIndex = list.indexOfLast { it.lowerLimit <= startDate }
        require(beginIndex >= 0)

        // When a segment already starts at startDate, no cut is needed. Stepping back one makes
        // block3 begin at that segment.
        val block1 = if (list[beginIndex].lowerLimit == startDate) {
            beginIndex--
            listOf()
        } else {
            // cut keeps the old ID on the part before startDate and returns the new ID for the
            // part inside the range.
            val res = listOf(cut(list, member, beginIndex, startDate, false))
            beginIndex++
            res
        }

        // This search runs after the first cut, which may have inserted a segment.
        var endIndex = list.indexOfLast { it.lowerLimit <= endDate }
        require(endIndex >= 0)
        val distinct = mutableListOf<Int>()
        // A segment starting exactly at endDate lies outside the range, so every covered segment
        // before it falls into block3.
        val block2 = if (list[endIndex].lowerLimit == endDate) {
            listOf()
        } else if (endDate != Int.MAX_VALUE) {
            // After the front cut, the old ID labels the part from endDate on. It is removed from
            // the result even if block1 returned it.
            distinct.add(list[endIndex].memberID)
            listOf(cut(list, member, endIndex, endDate, true))
        } else {
            // With an open end, the last segment lies wholly inside the range and is used whole.
            listOf(tryTransformDynamicToStore(list, member, endIndex))
        }

        // Segments strictly between the two bounds lie wholly inside the range.
        val block3 = (beginIndex + 1 until endIndex).map {
            tryTransformDynamicToStore(list, member, it)
        }
        // distinct() drops repeats. For example, with [(-1,-1)] and range [5, Int.MAX_VALUE),
        // block1 and block2 both yield the ID of (5,a).
        return (block1 + block3 + block2 - distinct).distinct()
    }

    /**
     * Gives a segment a real ID the first time it is used. An existing ID is returned unchanged,
     * so repeated calls agree.
     */
    private fun tryTransformDynamicToStore(list: MutableList<DateValueMemberIDPair>, member: Member, index: Int): Int {
        val oldID = list[index].memberID
        if (oldID != -1) {
            return oldID
        }
        // 区间尚无代理成员时分配新的代理成员ID
        val newID = nextProxyMemberID++
        require(proxyMemberToTargetMap.set(newID, ProxyMember(member, mutableListOf())) == null)
        // The pairs are immutable, so the list entry is replaced.
        list[index] = DateValueMemberIDPair(list[index].lowerLimit, newID)
        return newID
    }

    // 在oldIndex处按lowerLimit切分区间，新代理成员继承原代理成员的目标
    private fun cut(
        list: MutableList<DateValueMemberIDPair>,
        member: Member,
        oldIndex: Int,
        lowerLimit: Int,
        inFrontPart: Boolean
    ): Int {
        // Both parts of the old segment fed the same consumers. The new proxy therefore gets a
        // copy of the old target list and is appended, with the same sign, to each consumer's
        // factor list. A segment with ID -1 has no consumers.
        val newID = nextProxyMemberID++
        val oldID = list[oldIndex].memberID
        val oldTarget = if (oldID == -1) {
            mutableListOf()
        } else {
            proxyMemberToTargetMap[oldID]?.target ?: throw RuntimeException()
        }

        require(proxyMemberToTargetMap.set(newID, ProxyMember(member, oldTarget.toMutableList())) == null)
        oldTarget.forEach {
            requireNotNull(factorLists[it.id]).add(MemberIDAndOperator.create(newID, it.operator))
        }

        // With inFrontPart, the new ID takes the part before lowerLimit and the old ID moves to
        // the later part. Otherwise the old ID stays in front and the new one starts at
        // lowerLimit. Either way the returned ID is the part inside the caller's range.
        if (inFrontPart) {
            list[oldIndex] = DateValueMemberIDPair(list[oldIndex].lowerLimit, newID)
            list.add(oldIndex + 1, DateValueMemberIDPair(lowerLimit, oldID))
        } else {
            list.add(oldIndex + 1, DateValueMemberIDPair(lowerLimit, newID))
        }
        return newID
    }

    /**
     * Resolves aggregate factors into signed proxy IDs limited to [startDate, endDate). Each
     * factor member is parsed first, so its segments and factor list exist.
     */
    private fun parseAggExpressionUnit(
        factors: Collection<AggFactor>,
        startDate: Int,
        endDate: Int
    ): MutableList<MemberIDAndOperator> {
        val res = mutableListOf<MemberIDAndOperator>()
        factors.forEach {
            res.addAll(
                when (it.operator) {
                    // Factors marked NoConsolidationInCurrentDimension contribute nothing.
                    AggOperators.NoConsolidationInCurrentDimension -> listOf()
                    else -> {
                        val factorMem = it.factor
                        this.parse(factorMem)

                        // A stored factor is sliced directly. A dynamic factor is replaced by its
                        // own factors, narrowed to the range, with the signs combined.
                        if (factorMem.realStorageType(scenarioType) != MemberStorageTypes.DynamicCalc) {
                            getOrCutProxyMembers(dateValueMemberIDPairsList[factorMem.position], factorMem, startDate, endDate).map { proxyID ->
                                MemberIDAndOperator.create(proxyID, it.operator)
                            }
                        } else {
                            // Remembers each sub-factor ID's in-range replacement, or -1 for none,
                            // so repeated IDs are resolved only once.
                            val dicMap = mutableMapOf<MemberID, MemberID>()
                            // The factor list is copied because getInScopeMemberID may cut
                            // proxies, and cut appends to the consumers' lists, including this
                            // one.
                            factorLists[factorMem.position]?.toList()?.flatMap { subFactor ->
                                val new = dicMap[subFactor.id]
                                if (new != null) {
                                    when {
                                        new == -1 -> listOf()
                                        else -> listOf(
                                            MemberIDAndOperator.create(
                                                new,
                                                calcOp(it.operator, subFactor.operator)
                                            )
                                        )
                                    }
                                } else {
                                    val inScopeMemberID = getInScopeMemberID(
                                        startDate,
                                        endDate,
                                        subFactor.id
                                    )
                                    if (inScopeMemberID == null) {
                                        dicMap[subFactor.id] = -1
                                        listOf()
                                    } else {
                                        dicMap[subFactor.id] = inScopeMemberID
                                        listOf(
                                            MemberIDAndOperator.create(
                                                inScopeMemberID,
                                                calcOp(it.operator, subFactor.operator)
                                            )
                                        )
                                    }
                                }
                            } ?: listOf()
                        }
                    }
                }
            )
        }
        return res
    }

    /**
     * Combines a factor's sign with a sub-factor's sign. PLUS keeps op2 and SUBTRACT flips it, so
     * SUBTRACT of SUBTRACT gives PLUS; other operators throw.
     */
    private fun calcOp(op1: AggOperators, op2: AggOperators): AggOperators {
        return when (op1) {
            AggOperators.PLUS -> op2
            AggOperators.SUBTRACT -> {
                when (op2) {
                    AggOperators.PLUS -> AggOperators.SUBTRACT
                    AggOperators.SUBTRACT -> AggOperators.PLUS
                    else -> throw RuntimeException(op2.name)
                }
            }
            else -> throw RuntimeException(op1.name)
        }
    }

    /**
     * Finds target among its base member's segments and returns an ID covering only its overlap
     * with [startDate, endDate), cutting as needed. Returns null when the two do not overlap.
     */
    private fun getInScopeMemberID(startDate: Int, endDate: Int, target: Int): Int? {
        val baseMember = requireNotNull(proxyMemberToTargetMap[target]?.base)
        val dateValueMemberIDPairs = dateValueMemberIDPairsList[baseMember.position]
        dateValueMemberIDPairs.forEachIndexed { index, item ->
            if (target == item.memberID) {
                val targetStartDate = item.lowerLimit
                val targetEndDate = if (index == dateValueMemberIDPairs.size - 1) {
                    Int.MAX_VALUE
                } else {
                    dateValueMemberIDPairs[index + 1].lowerLimit
                }
                require(targetStartDate <= targetEndDate)

                // Tests whether the segment's start and its end each lie in the range. startDate +
                // 1 keeps a segment that ends exactly at startDate from counting.
                val startDateInScope = startDate <= targetStartDate && targetStartDate < endDate
                val endDateInScope = startDate + 1 <= targetEndDate && targetEndDate <= endDate

                return when {
                    startDateInScope && endDateInScope -> target
                    // The segment starts before the range and ends inside it, so the part from
                    // startDate on gets a new ID.
                    endDateInScope -> cut(dateValueMemberIDPairs, baseMember, index, startDate, false)
                    // The segment starts inside the range and runs past it, so the part before
                    // endDate gets a new ID.
                    startDateInScope -> cut(dateValueMemberIDPairs, baseMember, index, endDate, true)
                    // The segment spans the range on both sides. For segment [0,100) and range
                    // [10,50), the first cut adds (10,a). The second turns it into (10,b) followed
                    // by (50,a), and b, covering [10,50), is returned.
                    targetStartDate < startDate && endDate < targetEndDate -> {
                        cut(dateValueMemberIDPairs, baseMember, index, startDate, false)
                        cut(dateValueMemberIDPairs, baseMember, index + 1, endDate, true)
                    }
                    else -> {
                        //当前查询范围使用不了
                        null
                    }
                }
            }
        }
        // Reached only when target is absent from its base member's segments.
        throw RuntimeException()
    }

    class DateValueExpressionPair(val lowerLimit: Int, val expression: ExpressionUnit)
    class SimpleDateScope(val startDate: Int, val endDate: Int)
    private class ProxyMember(val base: Member, val target: MutableList<MemberIDAndOperator>)

    //因子ID的加减标识使用最高位
    @JvmInline
    value class MemberIDAndOperator(val value: Int) {
        /**
         * The lower 31 bits hold the ID.
         */
        val id: Int
            get() = value.and(0x7FFFFFFF)

        /**
         * A clear sign bit means PLUS.
         */
        val operator: AggOperators
            get() = if (value >= 0) {
                AggOperators.PLUS
            } else {
                AggOperators.SUBTRACT
            }

        override fun toString(): String {
            return "($id, ${operator.code})"
        }

        companion object {
            fun create(id: Int, operator: AggOperators): MemberIDAndOperator {
                // These checks run only while tracing; otherwise any operator other than PLUS is
                // stored as SUBTRACT. For example, create(5, SUBTRACT) yields 0x80000005, which
                // reads back as id 5 with SUBTRACT.
                if (DebugContext.traceEnabled) {
                    require(id >= 0) { "id($id) >= 0" }
                }
                if (DebugContext.traceEnabled) {
                    require(operator == AggOperators.SUBTRACT || operator == AggOperators.PLUS) { "operator($operator) require PLUS or SUBTRACT" }
                }
                return MemberIDAndOperator(if (operator == AggOperators.PLUS) id else id or 0X80000000.toInt())
            }
        }

    }

    /**
     * Indexed by member position, so memberID must be a real member, not a proxy ID. The segments
     * are copied into an array.
     */
    fun getProxyMembers(memberID: MemberID, dateValueGetter: IDateValueGetter): IProxyMemberList {
        return DateScopeProxyMemberList(dateValueGetter, dateValueMemberIDPairsList[memberID].toTypedArray())
    }


    /**
     * Returns the encoded values, with the sign bit set for SUBTRACT. Throws for a member that has
     * no factor list, such as a stored one.
     */
    fun getFactorList(memberID: MemberID): IntArray {
        val factors = factorLists[memberID] ?: throw RuntimeException()
        // base || proxy
        return factors.map {
            it.value
        }.toIntArray()
    }

    /**
     * Maps each factor back to the member it slices. Up to 1024 factors come back as a plain list,
     * which can repeat a member that several proxies slice. Larger lists go into a frozen
     * DimensionFilter over the parent dimension.
     */
    fun getFactorBitmap(memberID: MemberID): Collection<Member> {
        val factors = factorLists[memberID] ?: throw RuntimeException()
        // base || proxy
        return if (factors.size <= 1024) {
            factors.map {
                proxyMemberToTargetMap[it.id]!!.base
            }
        } else {
            DimensionFilter(members.parent).also { f ->
                f.members.addAll(factors.asSequence().map {
                    requireNotNull(proxyMemberToTargetMap[it.id]).base
                })
                f.freeze()
            }.members
        }
    }

    /**
     * Debug dump of the three tables. Proxy IDs are walked from 0 up to the next unused ID,
     * skipping absent keys.
     */
    override fun toString(): String {
        return buildString {
            append("FactorBitmap:").appendLine()
            append(members.asSequence().map {
                "$it: ${factorLists[it.position]}"
            }.joinToString("\n")).appendLine()
            append("-------------------------------------------").appendLine()
            append("DateValueMemberIDPairsList:").appendLine()
            append(members.asSequence().map {
                "$it: ${dateValueMemberIDPairsList[it.position].joinToString(",")}"

            }.joinToString("\n")).appendLine()

            append("-------------------------------------------").appendLine()
            append("ProxyMemberToTargetMap:").appendLine()
            append((0 until nextProxyMemberID).asSequence().filter {
                proxyMemberToTargetMap.containsKey(it)
            }.map {
                val get = requireNotNull(proxyMemberToTargetMap[it])
                "ProxyMember[$it]: base[${get.base}], target${get.target}"

            }.joinToString("\n")).appendLine()
        }

    }

    companion object {

        /**
         * Turns a black/white date scope into ascending, non-overlapping half-open ranges: the
         * merged whites minus the merged blacks. A null scope returns null.
         */
        fun tieScope(scope: CubeDataScope?): Array<SimpleDateScope>? {
            scope ?: return null
            require(scope is BlackWhiteScope)

            fun tieScopeMerge(scopes: Array<CubeDataScope>): MutableList<SimpleDateScope> {
                val dateScopes = scopes.map {
                    it as DateScope
                }.sortedBy { it.startDate }
                val dest = mutableListOf<SimpleDateScope>()
                dateScopes.forEach {
                    // Ranges that overlap or touch are merged, so [0,10) and [10,20) become
                    // [0,20).
                    if (dest.isNotEmpty() && dest.last().endDate >= it.startDate) {
                        dest[dest.lastIndex] = SimpleDateScope(
                            dest.last().startDate,
                            max(dest.last().endDate, it.endDate)
                        )
                    } else {
                        dest.add(SimpleDateScope(it.startDate, it.endDate))
                    }
                }
                return dest
            }

            val blacks = tieScopeMerge(scope.blacks)

            val whites = tieScopeMerge(scope.whites).apply {
                if (isEmpty()) {
                    // An empty white list allows the whole timeline.
                    add(SimpleDateScope(-1, Int.MAX_VALUE))
                }
            }

            val dest = mutableListOf<SimpleDateScope>()
            whites.forEach { white ->
                var togger = listOf(white)
                // Each black is removed from every remaining piece. For example, white [0,100)
                // with blacks [20,30) and [50,60) yields [0,20), [30,50) and [60,100).
                blacks.forEach { black ->
                    togger = togger.flatMap { itemWhite ->
                        when {
                            itemWhite.endDate <= black.startDate
                            || itemWhite.startDate >= black.endDate -> {
                                listOf(itemWhite)
                            }
                            else -> {
                                // The piece left of the black and the piece right of it are each
                                // kept only if non-empty.
                                arrayOf(
                                    if (itemWhite.startDate < black.startDate) {
                                        SimpleDateScope(itemWhite.startDate, black.startDate)
                                    } else {
                                        null
                                    },
                                    if (itemWhite.endDate > black.endDate) {
                                        SimpleDateScope(black.endDate, itemWhite.endDate)
                                    } else {
                                        null
                                    }
                                ).filterNotNull()
                            }
                        }
                    }
                }
                dest.addAll(togger)
            }
            return dest.toTypedArray()
        }

        /**
         * Flattens a piecewise expression into pieces ordered by lowerLimit, each running until
         * the next. The target's stored value is the default over the whole timeline.
         */
        fun tiePiecewiseExpression(piecewiseExpressionUnit: PiecewiseExpressionUnit): Array<DateValueExpressionPair> {
            val dest = mutableListOf(
                DateValueExpressionPair(-1, StoredUnit(-1, piecewiseExpressionUnit.target))
            )
            // Lower priority values are applied first, so later expressions overwrite earlier ones
            // where they overlap.
            piecewiseExpressionUnit.expressions.sortedBy {
                it.priority
            }.forEach { tar ->
                val scope = tieScope(tar.scope)
                // An expression without a scope replaces the whole timeline.
                if (scope == null) {
                    dest.clear()
                    dest.add(DateValueExpressionPair(-1, tar.calcExpression))
                } else {
                    scope.forEach { dateScope ->
                        val front = listOf(DateValueExpressionPair(dateScope.startDate, tar.calcExpression))
                        // Pieces starting before the scope survive; a piece starting exactly at
                        // startDate is overwritten.
                        val back = run {
                            val backStart = dest.indexOfLast { it.lowerLimit < dateScope.startDate }
                            when {
                                backStart < 0 -> listOf()
                                else -> dest.subList(0, backStart + 1).toList()
                            }
                        }

                        // Finds the piece in effect just before endDate. Its expression resumes at
                        // endDate unless a piece already starts there.
                        val tailEndIndex = dest.indexOfLast { it.lowerLimit < dateScope.endDate }
                        require(tailEndIndex >= 0)
                        val tail = when {
                            tailEndIndex + 1 >= dest.size -> {
                                listOf()
                            }
                            else -> {
                                dest.subList(tailEndIndex + 1, dest.size).toList()
                            }
                        }

                        val tailStartDate = if (tail.isEmpty()) {
                            Int.MAX_VALUE
                        } else {
                            tail.first().lowerLimit
                        }

                        val recover = if (dateScope.endDate == tailStartDate) {
                            listOf()
                        } else {
                            // Example: from [(-1,S)], scope [10,20) with expression A gives
                            // [(-1,S), (10,A), (20,S)].
                            listOf(DateValueExpressionPair(dateScope.endDate, dest[tailEndIndex].expression))
                        }

                        dest.clear()
                        dest.addAll(back + front + recover + tail)
                    }
                }

            }
            // Walking backwards keeps the unvisited indices valid while removing. A piece is
            // dropped when it equals its predecessor, or when both are stored units, so adjacent
            // stored pieces merge into the earlier one.
            for (index in dest.lastIndex downTo 1) {
                if (dest[index].expression != dest[index - 1].expression) {
                    if (dest[index].expression !is StoredUnit || dest[index - 1].expression !is StoredUnit) {
                        continue
                    }
                }
                dest.removeAt(index)
            }
            return dest.toTypedArray()
        }
    }
}
//以日期为查询范围的明细树的表达式分析器
