/*
 * Holds a dimension's members in three address ranges and answers lookups across them by position,
 * fixed number, name and UUID. Standard members come from the backing array, where entries with a
 * negative position count as deleted. Virtual members are placed right after the array. Simple
 * members come from an optional ISimpleMemberCollection, with indexes offset by
 * START_SIMPLE_MEMBER_POSITION. Name lookups try simple members first, then standard, then
 * virtual. resetCache fills the lateinit filters and the flag values in one pass, so the filter
 * accessors throw if they are called before it. Dependency mapping tables are built lazily per
 * ScenarioTypes into the shared MetadataCache, and they are dropped when resetCache runs or, with
 * enabled tag expressions, when the dimension's tag version differs.
 */
package kd.bos.olapServer2.metadata

import java.util.UUID
import kotlin.math.min

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.DimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.IDimensionAggDependencyMappingTable
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.TreeEvolutionAggDependencyMappingTable
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.AggTagExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggTagSlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.expressions.TreeEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.extend.ISimpleMemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.SplitFilterMemberCollection
import kd.bos.olapServer2.tools.Res

/**
 * The parentPointer given here is the same object handed to every simple, ALL and custom virtual
 * member that this collection creates.
 */
class MemberCollection(
    members: Array<Member>,
    private val parentPointer: DirectPointer<Dimension>
) : ArrayMetadataCollection<Member>(members) {

    /**
     * Counted once at construction from entries with a non-negative position, so it does not
     * follow later changes to member positions.
     */
    val standardMemberRealCount: Int = members.count { it.position >= 0 }

    /**
     * Filled by buildUuidMap; resetCache sets it to an empty map.
     */
    private var _uuid2MemberMap: Map<UUID, Member>? = null

    /**
     * Holds the dependency mapping tables keyed by ScenarioTypes; see getOrPutMappingTableCache.
     */
    val cache = MetadataCache()

    private lateinit var _isCalculatedMemberFilter: DimensionFilter
    private val _existAnyCalculatedMember = LazyInitializedValue<Boolean>()

    private lateinit var _isDynamicCalcMemberFilter: DimensionFilter
    private val _existAnyDynamicCalcMember = LazyInitializedValue<Boolean>()

    private val _existAnyDStoredMember = LazyInitializedValue<Boolean>()

    private lateinit var _isDefinedAggShieldRuleList: INumberSetFilter
    private val _hasAnyAggShieldRule = LazyInitializedValue<Boolean>()

    private lateinit var _isDefinedExpressionRuleList: INumberSetFilter
    private val _hasAnyEnabledRuleExpression = LazyInitializedValue<Boolean>()
    private val _hasAnyRuleExpression = LazyInitializedValue<Boolean>()

    /**
     * Set by resetCache when a calculated member's original expression is an AggTagExpressionUnit
     * or an AggTagSlowEvolvingExpressionUnit; it turns on the tag-version checks for the
     * dependency tables.
     */
    private var _hasAnyEnabledTagExpression = false

    /**
     * Looked up from VirtualMemberCollection for this instance on every access; several accessors
     * compare the result with EmptyVirtualMemberCollection to choose a fast path.
     */
    internal val virtualMembers: MetadataCollection<Member>
        get() {
            return VirtualMemberCollection[this]
        }

    /**
     * Simple slots minus removed ones. For example, a count of 5 with removeCount 1 gives 4; with
     * no simple members set it gives 0.
     */
    val simpleMemberRealCount: Int
        get() {
            return this._simpleMembers?.let { it.count - it.removeCount } ?: 0
        }

    /**
     * Slot count including removed slots, used as the exclusive bound when walking simple indexes.
     */
    val simpleMemberNextUnusedPosition: Int
        get() {
            return this._simpleMembers?.count ?: 0
        }

    /**
     * Counts live members only. Example: 10 array entries with 2 deleted (standard 8), 4 live
     * simple members and 3 virtual members give 15.
     */
    val realCount: Int
        get() {
            return standardMemberRealCount + simpleMemberRealCount + virtualMembers.count
        }

    /**
     * Counts deleted array entries and virtual members but no simple members. With the example
     * above it is 10 + 3 = 13, which is the position the next ALL or custom virtual member
     * receives.
     */
    val nextUnusedPosition: Int
        get() {
            return super.count + virtualMembers.count
        }

    /**
     * Despite its name it leaves out virtual members and equals super.count.
     */
    val nextUnusedPositionWithVirtualMember: Int
        get() {
            return super.count
        }

    /**
     * Returns the filter exactly as resetCache built it, without merging in the virtual members'
     * filter.
     */
    fun isCalculatedMemberFilterWithoutVirtualMember(): DimensionFilter {
        return this._isCalculatedMemberFilter
    }

    /**
     * With no virtual members the cached filter is returned. Otherwise a new DimensionFilter is
     * built on each access, split at super.count between the standard filter's members and the
     * virtual filter's members. Any other virtual collection type throws.
     */
    val isCalculatedMemberFilter: DimensionFilter get() {
        val v = this.virtualMembers
        if (v == EmptyVirtualMemberCollection) {
            return this._isCalculatedMemberFilter
        }

        if (v !is VirtualMemberCollection) throw RuntimeException()
        return DimensionFilter(
            this.parent,
            SplitFilterMemberCollection(
                this._isCalculatedMemberFilter.members,
                v.isCalculatedMemberFilter.members,
                super.count
            )
        )
    }

    /**
     * True if either the pass in resetCache or the virtual collection found a calculated member.
     */
    val existAnyCalculatedMember: Boolean
        get() {
            val v = this.virtualMembers
            if (v == EmptyVirtualMemberCollection) {
                return this._existAnyCalculatedMember.value
            }

            if (v !is VirtualMemberCollection) throw RuntimeException()
            return this._existAnyCalculatedMember.value || v.existAnyCalculatedMember
        }

    /**
     * Checks the standard filter and, when virtual members exist, the virtual filter as well.
     */
    fun isCalculatedMember(memberPosition: Int): Boolean {
        val v = this.virtualMembers
        if (v == EmptyVirtualMemberCollection) {
            return this._isCalculatedMemberFilter.match(memberPosition)
        }

        if (v !is VirtualMemberCollection) throw RuntimeException()
        return this._isCalculatedMemberFilter.match(memberPosition) ||
                v.isCalculatedMemberFilter.match(memberPosition)
    }

    /**
     * Uses the same merging as isCalculatedMemberFilter, but for DynamicCalc members only.
     */
    val isDynamicCalcMemberFilter: DimensionFilter get() {
        val v = this.virtualMembers
        if (v == EmptyVirtualMemberCollection) {
            return this._isDynamicCalcMemberFilter
        }

        if (v !is VirtualMemberCollection) throw RuntimeException()
        return DimensionFilter(
            this.parent,
            SplitFilterMemberCollection(
                this._isDynamicCalcMemberFilter.members,
                v.isDynamicCalcMemberFilter.members,
                super.count
            )
        )
    }

    val existAnyDynamicCalcMember: Boolean
        get() {
            val v = this.virtualMembers
            if (v == EmptyVirtualMemberCollection) {
                return this._existAnyDynamicCalcMember.value
            }

            if (v !is VirtualMemberCollection) throw RuntimeException()
            return this._existAnyDynamicCalcMember.value || v.existAnyDynamicCalcMember
        }

    /**
     * Set by resetCache; aggDependencyMappingTableDSAsS uses it to decide whether a separate
     * stored-scenario table is needed.
     */
    val existAnyDStoredMember: Boolean
        get() {
            return this._existAnyDStoredMember.value
        }

    val hasAnyAggShieldRule: Boolean
        get() {
            return this._hasAnyAggShieldRule.value
        }

    /**
     * Matches positions recorded in resetCache for members whose aggShieldRule is not the
     * AggShieldRule.All instance.
     */
    fun isDefinedAggShieldRule(memberPosition: Int): Boolean {
        return this._isDefinedAggShieldRuleList.match(memberPosition)
    }

    /**
     * True only when a calculated member carries a PiecewiseExpressionUnit; hasAnyRuleExpression
     * also counts non-calculated ones.
     */
    val hasAnyEnabledRuleExpression: Boolean
        get() {
            return this._hasAnyEnabledRuleExpression.value
        }

    val hasAnyRuleExpression: Boolean
        get() {
            return this._hasAnyRuleExpression.value
        }

    /**
     * Matches only calculated members with a PiecewiseExpressionUnit, the same set that sets
     * hasAnyEnabledRuleExpression.
     */
    fun isDefinedExpressionRule(memberPosition: Int): Boolean {
        return this._isDefinedExpressionRuleList.match(memberPosition)
    }

    /**
     * Rebuilds every derived filter and flag in a single pass, then drops the cached dependency
     * mapping tables so they are rebuilt from the new filters on next use. Call it after member
     * storage types, expressions or shield rules change, and before any of the accessors above.
     */
    fun resetCache() {
        val calculatedMemberList = DimensionFilter(this.parent)
        val dynamicCalcMemberList = DimensionFilter(this.parent)
        // Both number sets are constructed with nextUnusedPosition capped at 2048.
        val aggShieldRuleList = NumberSetFilter(min(this.nextUnusedPosition, 2048))
        val expressionRuleList = NumberSetFilter(min(this.nextUnusedPosition, 2048))

        var existAnyCalcMember = false
        var existAnyDynCalcMember = false
        var existAnyDStoredMember = false
        var hasAnyAggRule = false
        var hasAnyEnabledExpRule = false
        var hasAnyExpRule = false
        var anyEnabledTagExp = false

        this.forEach {
            val memPosition = it.position

            // DynamicCalcAndStored members go into the calculated filter but not the dynamic-calc
            // filter; they only set the DS-stored flag.
            if (it.storageType.isCalculated) {
                calculatedMemberList.members.add(it)
                existAnyCalcMember = true
                if (it.storageType == MemberStorageTypes.DynamicCalc) {
                    dynamicCalcMemberList.members.add(it)
                    existAnyDynCalcMember = true
                } else if (it.storageType == MemberStorageTypes.DynamicCalcAndStored) {
                    existAnyDStoredMember = true
                }
            }

            // When this returns null, no expression flag changes for this member.
            val exp = it.tryGetOriginal()
            if (exp != null) {
                if (exp is PiecewiseExpressionUnit) {
                    if (it.storageType.isCalculated) {
                        expressionRuleList.add(memPosition)
                        hasAnyEnabledExpRule = true
                    }
                    hasAnyExpRule = true
                }

                // Only the first match matters, so once the flag is set the type checks are
                // skipped for later members.
                if (!anyEnabledTagExp
                    && (it.storageType.isCalculated
                            && (exp is AggTagExpressionUnit
                            || exp is AggTagSlowEvolvingExpressionUnit))
                ) {
                    anyEnabledTagExp = true
                }
            }

            // Compares by reference, so only the AggShieldRule.All instance itself counts as
            // having no rule.
            if (AggShieldRule.All !== it.aggShieldRule) {
                aggShieldRuleList.add(memPosition)
                hasAnyAggRule = true
            }
        }

        calculatedMemberList.freeze()
        this._isCalculatedMemberFilter = calculatedMemberList
        this._existAnyCalculatedMember.value = existAnyCalcMember

        dynamicCalcMemberList.freeze()
        this._isDynamicCalcMemberFilter = dynamicCalcMemberList
        this._existAnyDynamicCalcMember.value = existAnyDynCalcMember

        this._existAnyDStoredMember.value = existAnyDStoredMember

        this._isDefinedAggShieldRuleList = aggShieldRuleList.whiteListFilter
        this._hasAnyAggShieldRule.value = hasAnyAggRule
        this._isDefinedExpressionRuleList = expressionRuleList.whiteListFilter
        this._hasAnyEnabledRuleExpression.value = hasAnyEnabledExpRule
        this._hasAnyRuleExpression.value = hasAnyExpRule

        this._hasAnyEnabledTagExpression = anyEnabledTagExp

        // Tables built from the old filters would no longer match, so the entries for both
        // scenarios are removed.
        this.removeDependencyMappingTableCache()

        this._uuid2MemberMap = emptyMap()
    }

    @Deprecated(
        "语义不明确",
        ReplaceWith("realCount or nextUnusedPosition")
    )
    /**
     * Gives the same value as nextUnusedPosition: array slots, including deleted ones, plus
     * virtual members.
     */
    override val count: Int
        get() {
            return super.count + this.virtualMembers.count
        }

    /**
     * Indexes at or above START_SIMPLE_MEMBER_POSITION go to simple members when they are set.
     * Everything else, including those indexes when no simple members are set, goes through
     * getStandardMember. A deleted simple slot has an empty name and throws. Each call builds a
     * new SimpleMember.
     */
    override fun get(index: Int): Member {
        val simpleMembers = this._simpleMembers
        if (index >= START_SIMPLE_MEMBER_POSITION && simpleMembers != null) {
            val name = simpleMembers.indexToName(index - START_SIMPLE_MEMBER_POSITION)

            if (name.isEmpty()) {
                throw RuntimeException("Accidental access to deleted simple member: [$index]. ")
            }

            return this.createSimpleMember(index, name)
        } else {
            return this.getStandardMember(index)
        }
    }

    /**
     * Simple members shadow standard and virtual members of the same name; an unknown name throws
     * the metadataCollectionException_4 resource error.
     */
    override fun get(name: String): Member {
        if (this._simpleMembers != null) {
            val index = this._simpleMembers!!.nameToIndex(name)
            if (index >= 0) {
                return this.createSimpleMember(index + START_SIMPLE_MEMBER_POSITION, name)
            }
        }

        return super.tryGet(name)
            ?: this.virtualMembers.tryGet(name)
            ?: throw Res.getRuntimeException(
                Res.metadataCollectionException_4,
                this.parent.name,
                name
            )
    }

    /**
     * Unlike get, this returns deleted members instead of rejecting them. A deleted simple slot
     * comes back with a negative fixed number from markIsDeleted (16777215 gives -16777216), and
     * array entries are read without the position check.
     */
    fun getMemberByFixedNumber(fixedNumber: Int): Member {
        val simpleMembers = _simpleMembers
        return if (fixedNumber >= START_SIMPLE_MEMBER_POSITION && simpleMembers != null) {
            val name = simpleMembers.indexToName(fixedNumber - START_SIMPLE_MEMBER_POSITION)
            if (name.isEmpty()) {
                this.createSimpleMember(
                    markIsDeleted(fixedNumber),
                    name
                )
            } else {
                this.createSimpleMember(fixedNumber, name)
            }
        } else if (fixedNumber >= super.count) {
            virtualMembers.get(fixedNumber)
        } else {
            super.get(fixedNumber)
        }
    }

    // A deleted member keeps its fixed number encoded as a negative value.
    private fun markIsDeleted(originalFixedNumber: Int): Int {
        return -(originalFixedNumber + 1)
    }

    /**
     * Every SimpleMember built here receives the shared parentPointer.
     */
    internal fun createSimpleMember(fixedNumber: Int, name: String): SimpleMember {
        return SimpleMember(name, fixedNumber, parentPointer)
    }

    /**
     * Positions past the array go to the virtual collection; array entries with a negative
     * position throw.
     */
    private fun getStandardMember(index: Int): Member {
        if (index >= super.count) {
            return this.virtualMembers.get(index)
        } else {
            val member = super.get(index)
            if (member.position < 0) {
                throw RuntimeException("Accidental access to deleted member: ${member.name}[${member.originalFixedNumber}]. ")
            }
            return member
        }
    }

    /**
     * Deleted array entries are left out, so they cannot be found by name.
     */
    override fun createNameIndexes(): NamedMap<Member> {
        return buildNamedMap(elements)
    }

    override fun getParentName(): String {
        return "Dimension[${this.parent.name}]"
    }

    /**
     * Exposes elements directly, including entries with a negative position.
     */
    fun unsafeAsArray(): Array<Member> {
        return elements
    }

    /**
     * Yields live array entries, then switches once to an array of the virtual members; simple
     * members are not included. Example: entries A(0), B(-1), C(2) plus virtual V yield A, C, V.
     */
    override fun iterator(): Iterator<Member> {
        var items = this.elements
        return object : Iterator<Member> {
            var i = 0

            override fun hasNext(): Boolean {
                // Advances past deleted entries so that next can read items[i] directly.
                while (i < items.size) {
                    if (items[i].position >= 0) {
                        return true
                    } else {
                        i++
                    }
                }

                // The reference comparison with elements makes the switch happen only once;
                // running out in the virtual phase returns false.
                if (items === this@MemberCollection.elements) {
                    i = 0
                    items = this@MemberCollection.virtualMembers.toList().toTypedArray()
                    return i < this@MemberCollection.virtualMembers.count
                } else {
                    return false
                }
            }

            /**
             * Does no bounds check itself, so hasNext must be called first.
             */
            override fun next(): Member {
                return items[i++]
            }

        }
    }

    /**
     * Yields live array entries followed by live simple members; unlike iterator, it does not
     * include virtual members.
     */
    val allMembers: Iterable<Member> get() {
        return object : Iterable<Member> {
            override fun iterator(): Iterator<Member> {
                return iterator {
                    for (it in elements) {
                        if (it.position >= 0) {
                            yield(it)
                        }
                    }

                    val simpleMembers = _simpleMembers
                        ?: return@iterator

                    // Empty names mark removed simple slots and are skipped.
                    for (index in 0 until simpleMemberNextUnusedPosition) {
                        val name = simpleMembers.indexToName(index)
                        if (name.isNotEmpty()) {
                            yield(createSimpleMember(index + START_SIMPLE_MEMBER_POSITION, name))
                        }
                    }
                }
            }
        }
    }

    /**
     * Covers all three ranges in order: live array entries, live simple members, then virtual
     * members.
     */
    override val names: Iterator<String>
        get() = iterator {
            for (it in elements) {
                if (it.position >= 0) {
                    yield(it.name)
                }
            }

            val simpleMembers = _simpleMembers
            if (simpleMembers != null) {
                for (index in 0 until simpleMemberNextUnusedPosition) {
                    val name = simpleMembers.indexToName(index)
                    if (name.isNotEmpty()) {
                        yield(name)
                    }
                }
            }

            val v = this@MemberCollection.virtualMembers
            if (v == EmptyVirtualMemberCollection) {
                return@iterator
            }

            for (it in v) {
                yield(it.name)
            }
        }

    val parent: Dimension
            get() = this.parentPointer.value

    /**
     * Changes the shared pointer, so parent returns the new dimension, and every member holding
     * that pointer sees the change too.
     */
    fun resetDimension(dimension: Dimension): MemberCollection {
        this.parentPointer.current = dimension
        return this
    }

    private var _simpleMembers: ISimpleMemberCollection? = null

    /**
     * Replaces only the simple-member source; no cached filter or flag is recomputed here.
     */
    fun resetSimpleMembers(newValue: ISimpleMemberCollection?) {
        this._simpleMembers = newValue
    }

    /**
     * Mirrors get but returns only the name; deleted simple slots and deleted array entries both
     * throw.
     */
    fun indexToName(index: Int): String {
        val simpleMembers = _simpleMembers
        if (index >= START_SIMPLE_MEMBER_POSITION && simpleMembers != null) {
            val name = simpleMembers.indexToName(index - START_SIMPLE_MEMBER_POSITION)
            if (name.isEmpty()) {
                throw RuntimeException("Accidental access to deleted simple member: [$index]. ")
            }
            return name
        } else {
            return getStandardMember(index).name
        }
    }

    /**
     * Returns a position. Simple indexes are offset by START_SIMPLE_MEMBER_POSITION, standard and
     * virtual members give their own position, and an unknown name throws.
     */
    fun nameToIndex(name: String): Int {
        if (this._simpleMembers != null) {
            val index = this._simpleMembers!!.nameToIndex(name);
            return if (index < 0) (super.tryGet(name)?.position ?: this.virtualMembers.tryGet(name)?.position
            ?: throw Res.getRuntimeException(Res.metadataCollectionException_4, this.parent.name, name))
            else index + START_SIMPLE_MEMBER_POSITION
        } else {
            return super.tryGet(name)?.position ?: this.virtualMembers.tryGet(name)?.position
            ?: throw Res.getRuntimeException(Res.metadataCollectionException_4, this.parent.name, name)
        }
    }

    /**
     * Uses the same lookup order as nameToIndex but returns -1 for an unknown name instead of
     * throwing.
     */
    fun tryGetFixedNumber(name: String): Int {
        if (this._simpleMembers != null) {
            val index = this._simpleMembers!!.nameToIndex(name)
            if (index >= 0) {
                return index + START_SIMPLE_MEMBER_POSITION
            }
        }

        val fixedMember = super.tryGet(name)
        if (fixedMember != null) {
            return fixedMember.position
        }

        return this.virtualMembers.tryGet(name)?.position ?: -1
    }

    /**
     * Existing standard, virtual or simple members keep their number. Otherwise the name goes to
     * getOrAdd, which requires simple members to be set. A negative result is decoded as -index -
     * 1, so -4 maps to slot 3 and fixed number START_SIMPLE_MEMBER_POSITION + 3, the same as a
     * result of 3.
     */
    fun getOrAddSimpleMember(name: String): Int {
        val memberIndex = this.tryGetFixedNumber(name)
        return if (memberIndex < 0) {
            if (this._simpleMembers == null) {
                throw Res.getRuntimeException(Res.metadataCollectionException_4, "Dimension[${this.parent.name}]", name)
            }

            val index = this._simpleMembers!!.getOrAdd(name)
            START_SIMPLE_MEMBER_POSITION + (if (index < 0) (-index - 1) else index)
        } else {
            memberIndex
        }
    }

    /**
     * Checks simple, standard and virtual names, in that order.
     */
    override operator fun contains(name: String): Boolean {
        return (this._simpleMembers?.nameToIndex(name)
            ?: -1) >= 0 || super.contains(name) || this.virtualMembers.contains(name)
    }

    /**
     * Like get(name) but returns null instead of throwing; simple members are built fresh on each
     * call.
     */
    override fun tryGet(name: String): Member? {
        if (this._simpleMembers != null) {
            val index = this._simpleMembers!!.nameToIndex(name)
            if (index >= 0) {
                return this.createSimpleMember(index + START_SIMPLE_MEMBER_POSITION, name)
            }
        }
        return super.tryGet(name) ?: this.virtualMembers.tryGet(name)
    }

    fun isSimpleMember(name: String): Boolean {
        return (this._simpleMembers?.nameToIndex(name) ?: -1) >= 0
    }

    companion object {
        // Fixed numbers at or above this value address simple members.
        var START_SIMPLE_MEMBER_POSITION = (1 shl 24) - 1

        /**
         * Reuses the stored map only when its size equals the number of array entries; a map from
         * a collection with deleted entries is smaller, so it is rebuilt on each call. Every entry
         * must sit at the index equal to its originalFixedNumber, or require throws. Deleted
         * entries are skipped, and a repeated globalID throws memberCollectionException_1.
         */
        fun buildUuidMap(collection: MemberCollection): Map<UUID, Member> {
            val uuid2MemberMap = collection._uuid2MemberMap
            val members = collection.elements
            if (uuid2MemberMap != null && uuid2MemberMap.size == members.size) {
                return uuid2MemberMap
            }

            val map = HashMap<UUID, Member>(members.size)
            for (i in members.indices) {
                val member = members[i]
                require(member.originalFixedNumber == i) {
                    "member[${i}].originalFixedNumber = ${member.originalFixedNumber}"
                }
                if (member.position < 0) {
                    continue
                }
                val previous = map.put(member.globalID, member)
                if (previous != null) {
                    throw Res.getRuntimeException(Res.memberCollectionException_1, member.name, member.globalID)
                }
            }
            // The new map is stored only when no map has been set yet.
            if (collection._uuid2MemberMap == null) {
                collection._uuid2MemberMap = map
            }
            return map
        }

        /**
         * Throws memberCollectionException_2 when the UUID is absent instead of returning null.
         */
        fun getByUUID(uuidMap: Map<UUID, Member>, uuid: UUID): Member {
            val member = uuidMap[uuid]
            if (member == null) {
                throw Res.getRuntimeException(Res.memberCollectionException_2, uuid)
            } else {
                return member
            }
        }

        private fun buildNamedMap(members: Array<Member>): NamedMap<Member> {
            return NamedMap(members.size, Member::name)
                .also {
                    for (member in members) {
                        if (member.position < 0) {
                            continue
                        }

                        it.add(member)
                    }

                }
        }

        /**
         * Reads the calculated filter built by resetCache, so it fails on the lateinit field if
         * resetCache has not run.
         */
        fun MemberCollection.getDynamicCalcAndStoredMembers(): Iterator<Member> {
            return iterator sq@{
                val filter = this@getDynamicCalcAndStoredMembers._isCalculatedMemberFilter
                for (m in filter.members) {
                    if (m.storageType == MemberStorageTypes.DynamicCalcAndStored) {
                        yield(m)
                    }
                }
            }
        }

        /**
         * Without DynamicCalcAndStored members the stored scenario would register no stored
         * members, so the DSAsDynamicCalc table and its cache entry are reused.
         */
        internal val MemberCollection.aggDependencyMappingTableDSAsS: IDimensionAggDependencyMappingTable
            get() {
                if (!this.existAnyDStoredMember) {
                    return this.aggDependencyMappingTableDSAsD
                }
                return this.getOrPutMappingTableCache(ScenarioTypes.DSAsStored)
            }

        internal val MemberCollection.aggDependencyMappingTableDSAsD: IDimensionAggDependencyMappingTable
            get() {
                return this.getOrPutMappingTableCache(ScenarioTypes.DSAsDynamicCalc)
            }

        /**
         * A cached table is returned when no enabled tag expression exists or when its
         * sourceVersion equals the dimension's tag version. Example: a table built at tag version
         * 5 and read when the version is 6 causes both scenario entries to be removed, and this
         * scenario's table is rebuilt with sourceVersion 6. A cached value of another type goes to
         * throwTypeError.
         */
        private fun MemberCollection.getOrPutMappingTableCache(scenarioTypes: ScenarioTypes): IDimensionAggDependencyMappingTable {
            val thisCache = this.cache

            var value = thisCache.tryGetCache(scenarioTypes)
            if (value == null) {
                value = this.createAggDependencyMappingTable(scenarioTypes)
                thisCache.putCache(scenarioTypes, value)
            }
            val result = if (value is IDimensionAggDependencyMappingTable) value
            else thisCache.throwTypeError(scenarioTypes, value, IDimensionAggDependencyMappingTable::class.java)

            if (!this._hasAnyEnabledTagExpression || result.sourceVersion == this.parent.tags.version) {
                return result
            }
            this.removeDependencyMappingTableCache()
            value = thisCache.tryGetCache(scenarioTypes)
            if (value == null) {
                value = this.createAggDependencyMappingTable(scenarioTypes)
                thisCache.putCache(scenarioTypes, value)
            }
            return if (value is IDimensionAggDependencyMappingTable) value
            else thisCache.throwTypeError(scenarioTypes, value, IDimensionAggDependencyMappingTable::class.java)
        }

        private fun MemberCollection.createAggDependencyMappingTable(
            scenario: ScenarioTypes
        ): IDimensionAggDependencyMappingTable {
            // Without enabled tag expressions the version is fixed at 0 and never compared.
            val sourceVersion = if (this._hasAnyEnabledTagExpression) {
                this.parent.tags.version
            } else {
                0L
            }

            val mappingTable = DimensionAggDependencyMappingTable(this.parent, sourceVersion)

            // In the stored scenario, DynamicCalcAndStored members are registered as stored before
            // any expression is added.
            if (scenario == ScenarioTypes.DSAsStored) {
                for (m in this.getDynamicCalcAndStoredMembers()) {
                    mappingTable.addStoredMember(m)
                }
            }

            // Only calculated members whose storage type resolves to DynamicCalc under this
            // scenario add their expanded expression, with self-to-self aggregation included.
            for (member in this._isCalculatedMemberFilter.members) {

                if (member.realStorageType(scenario) == MemberStorageTypes.DynamicCalc) {
                    val exp = member.getExpandedExpression(scenario)
                    mappingTable.addUnit(exp, includeAggSelfToSelf = true)
                }
            }
            mappingTable.deepZip()

            // Dimensions with a tree evolution scope get the table wrapped together with their
            // member collection.
            if (this.parent.treeEvolutionScopeModel == TreeEvolutionScopeModel.None) {
                return mappingTable
            } else {
                return TreeEvolutionAggDependencyMappingTable(this.parent.members, mappingTable)
            }
        }


        fun MemberCollection.removeDependencyMappingTableCache() {
            this.cache.removeCache(ScenarioTypes.DSAsStored)
            this.cache.removeCache(ScenarioTypes.DSAsDynamicCalc)
        }

        /**
         * Runs only for DateScope dimensions. Every member visited must be an XMember, or the cast
         * throws. Each one gets proxy members from the analyzer, and members that are DynamicCalc
         * under DSAsDynamicCalc get a TreeEvolvingExpressionUnit stored in their own cache under
         * that scenario.
         */
        fun MemberCollection.buildDateScopeTreeEvolution(cube: Cube) {
            if (this.parent.treeEvolutionScopeModel != TreeEvolutionScopeModel.DateScope) {
                return
            }

            val analyzer = DateScopeTreeEvolutionExpressionAnalyzer(this, ScenarioTypes.DSAsDynamicCalc)

            for (member in this) {
                member as XMember
                member.resetProxyMembers(analyzer.getProxyMembers(member.position, cube.dimensions.dateValueGetter))
                if (member.realStorageType(ScenarioTypes.DSAsDynamicCalc) == MemberStorageTypes.DynamicCalc) {
                    val expressionUnit = TreeEvolvingExpressionUnit(
                        member,
                        analyzer.getFactorBitmap(member.position),
                        analyzer.getFactorList(member.position)
                    )
                    member.cache.putCache(ScenarioTypes.DSAsDynamicCalc, expressionUnit)
                }
            }
        }

        /**
         * The ALL member is positioned at nextUnusedPosition, right after the array entries and
         * the current virtual members. Example: 10 entries and 2 virtual members give position 12.
         */
        fun MemberCollection.createALLMember(): ALLMember {
            return ALLMember(this.nextUnusedPosition, this.parentPointer)
        }

        /**
         * Takes nextUnusedPosition in the same way as createALLMember.
         */
        fun MemberCollection.createCustomVirtualMember(name: String, factors: Collection<AggFactor>): CustomVirtualMember {
            return CustomVirtualMember(name, this.nextUnusedPosition, this.parentPointer, factors)
        }
    }

}
