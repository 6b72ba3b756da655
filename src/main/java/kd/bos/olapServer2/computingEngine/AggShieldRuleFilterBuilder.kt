/*
 * Sorts the members a computation touches in each cube dimension into aggregated (calculated)
 * targets and stored inputs, and notes whether any touched member has an aggregation shield rule
 * or an enabled rule expression. Callers feed in computing units, axes and filters through one of
 * the scanFor entry points, which route each member to a ScanData kept per dimension. The results
 * are read through storedFilter and aggShieldRuleMasker. Both cache their first result, so all
 * scanning must finish before either is read. A dimension that was never scanned, or whose scan
 * was reset, falls back to the rule flags set on the whole dimension.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.MutableBitSet
import kd.bos.olapServer2.collections.NumberSetFilter
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.dynamicCalc.ExpandedDimensionFilter
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.metadata.AggShieldRule
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberStorageTypes
import kd.bos.olapServer2.metadata.VirtualMember
import kd.bos.olapServer2.query.match.MatchBitmapType
import kd.bos.olapServer2.query.models.ContainerFilter
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.query.models.Filter

//聚合保护规则 filter 准备
internal class AggShieldRuleFilterBuilder(cube: Cube) {

    /**
     * Scan state for one dimension. It starts as "not scanned", and until scanned its answers come
     * from the dimension's own flags rather than from the members seen.
     */
    private class ScanData(val dimension: Dimension) {
        private var _hasScanned: Boolean = false
        /**
         * Positions of members seen as aggregation targets. It stays null until first needed, and
         * a null set is treated the same as an empty one.
         */
        private var _aggMembers: NumberSetFilter? = null

        /**
         * Set once any member is routed to the stored path, or a non-empty stored list is scanned.
         */
        private var _hasStoredMember: Boolean = false

        /**
         * These flags only ever go from false to true, so the scan helpers can stop early once a
         * flag is set.
         */
        private var _hasAggShieldRule: Boolean = false
        private var _hasExpressionRule: Boolean = false

        private val aggMembers: NumberSetFilter
            get() = _aggMembers ?: run {
                val result = NumberSetFilter(1024)
                _aggMembers = result
                return result
            }

        /**
         * Clears only the scanned flag, not the collected sets or flags, so the readers below fall
         * back to dimension-wide metadata and ignore what was gathered.
         */
        fun resetHasScanned() {
            _hasScanned = false
        }

        /**
         * True once an axis target with Stored storage has been scanned as an aggregation target;
         * scanMember then skips members already in the target set.
         */
        private var _hasStoredUpgradeToCalc: Boolean = false

        /**
         * Every member passed here counts as an aggregation target, whatever its storage type, and
         * its position is added to the set.
         */
        fun scanAggMembers(members: Iterable<Member>) {
            _hasScanned = true
            val set = aggMembers
            members.forEach {
                if (!_hasStoredUpgradeToCalc &&
                    it.storageType == MemberStorageTypes.Stored) {
                    _hasStoredUpgradeToCalc = true
                }
                set.add(it.position)
            }

            scanAggShieldRule(members)
            scanExpressionRule(members)
        }

        private fun aggShieldRuleApplies(member: Member): Boolean {
            return member.aggShieldRule !== AggShieldRule.All
        }

        /**
         * The dimension-level check comes before iterating, so dimensions without any shield rule
         * cost no member scan.
         */
        private fun scanAggShieldRule(members: Iterable<Member>) {

            if (!dynamicCalcEnabled) {
                return
            }

            if (_hasAggShieldRule) {
                return
            }

            if (!dimension.hasAnyAggShieldRule) {
                return
            }
            if (members.any(::aggShieldRuleApplies)) {
                _hasAggShieldRule = true
            }
        }

        /**
         * Single-member form used by scanMember, with no dimension-level precheck.
         */
        private fun scanAggShieldRule(member: Member) {
            if (!dynamicCalcEnabled) {
                return
            }

            if (_hasAggShieldRule) {
                return
            }

            if (aggShieldRuleApplies(member)) {
                _hasAggShieldRule = true
            }
        }

        private fun scanExpressionRule(members: Iterable<Member>) {

            if (!dynamicCalcEnabled) {
                return
            }

            if (_hasExpressionRule) {
                return
            }

            if (!dimension.hasAnyEnabledRuleExpression) {
                return
            }
            if (members.any { it.enabledRuleExpression }) {
                _hasExpressionRule = true
            }
        }

        private fun scanExpressionRule(member: Member) {

            if (!dynamicCalcEnabled) {
                return
            }

            if (_hasExpressionRule) {
                return
            }

            if (member.enabledRuleExpression) {
                _hasExpressionRule = true
            }
        }

        /**
         * Stored lists only mark that a stored member exists when they contain at least one
         * element; an empty list leaves the flag untouched.
         */
        fun scanStoredMembers(members: Iterable<Member>) {
            if (!_hasStoredMember && members.firstOrNull() != null) {
                _hasStoredMember = true
            }

            scanAggShieldRule(members)
        }

        /**
         * Example: if an axis target at position 3 is Stored, scanAggMembers has already put 3 in
         * the set and raised the upgrade flag. A later scanMember of position 3 then returns here,
         * so that member is not counted as a stored member.
         */
        fun scanMember(member: Member) {
            if (_hasStoredUpgradeToCalc && _aggMembers?.get(member.position) == true) {
                return
            }

            _hasScanned = true
            // With dynamic calculation off, every member takes the stored path, so the target set
            // never grows through this method.
            if (!dynamicCalcEnabled ||
                member.storageType === MemberStorageTypes.Stored
            ) {
                scanStoredMember(member)
            } else {
                scanAggMember(member)
            }
        }

        fun scanMembers(members: Iterable<Member>) {
            members.forEach { scanMember(it) }
        }

        private fun scanAggMember(member: Member) {
            aggMembers.add(member.position)

            scanAggShieldRule(member)
            scanExpressionRule(member)
        }

        private fun scanStoredMember(member: Member) {
            _hasStoredMember = true
            scanAggShieldRule(member)
        }

        /**
         * Returns a pair. The first value is true when every scanned member was an aggregation
         * target. The second value is an optional filter of the target positions. Example: targets
         * {3,7} plus any stored member give (false, whitelist of {3,7}); targets {3,7} alone give
         * (true, null); no targets give (false, null).
         */
        fun tryCreateIsAggMemberFilter(): kotlin.Pair<Boolean, INumberSetFilter?> {
            val set = _aggMembers
            if (_hasScanned) {
                if (set == null || set.isEmpty()) {
                    return Pair(false, null)
                } else if (_hasStoredMember) {
                    return Pair(false, set.whiteListFilter)
                } else {
                    return Pair(true, null)
                }
            } else {
                // If the dimension was not scanned, the fallback marks calculated, non-virtual
                // members when dynamic calculation is on and the dimension has any calculated
                // member.
                if (dynamicCalcEnabled) {
                    if (dimension.existAnyCalculatedMember) {
                        return Pair(false, dimension.members.isCalculatedMemberFilterWithoutVirtualMember())
                    } else {
                        return Pair(false, null)
                    }
                } else {
                    return Pair(false, null)
                }
            }
        }

        /**
         * After a scan this reflects only the members seen; before a scan it reflects the whole
         * dimension.
         */
        val hasAggShieldRule: Boolean
            get() {
                if (!dynamicCalcEnabled) {
                    return false
                }

                if (_hasScanned) {
                    return _hasAggShieldRule
                } else {
                    return dimension.hasAnyAggShieldRule
                }
            }

        val hasExpressionRule: Boolean
            get() {
                if (!dynamicCalcEnabled) {
                    return false
                }

                if (_hasScanned) {
                    return _hasExpressionRule
                } else {
                    return dimension.hasAnyEnabledRuleExpression
                }
            }
    }

    private val dimensions = cube.dimensions

    /**
     * Built by collection index but looked up by dimension.position elsewhere, so positions are
     * expected to match indices.
     */
    private val _data = Array(dimensions.count) { ScanData(dimensions.get(it)) }

    /**
     * existDSFactor decides how fixed members and factor bitmaps are read. When true, each member
     * is classified by its storage type through scanMember; when false, they are all treated as
     * stored inputs.
     */
    private fun scanUnit(unit: MultiDimensionAggComputingUnit, existDSFactor: Boolean) {
        for (axis in unit.axes) {
            val dimData = _data[axis.dimension.position]

            // 计算头	重新设置会使是否存在聚合成员的判定无法完成，需要根据其它数据来判定
            if (axis.isSelectAllStoredMembers) {
                dimData.resetHasScanned()
                continue
            }
            dimData.scanAggMembers(axis.units.filter { it.target !is VirtualMember }.map { it.target })
            if (existDSFactor) {
                dimData.scanMembers(axis.fixedMembers)
                axis.units.filter { it.target !is VirtualMember }.forEach {
                    dimData.scanMembers(it.factorBitmap)
                }
            } else {
                dimData.scanStoredMembers(axis.fixedMembers)
                axis.units.filter { it.target !is VirtualMember }.forEach {
                    dimData.scanStoredMembers(it.factorBitmap)
                }
            }
        }
    }

    /**
     * Unlike the overload above, this one scans the axis targets before checking
     * isSelectAllStoredMembers. The reset then makes tryCreateIsAggMemberFilter ignore those
     * targets.
     */
    private fun scanUnit(unit: MultiDimensionAggComputingUnit) {
        for (axis in unit.axes) {
            val dimData = _data[axis.dimension.position]
            dimData.scanAggMembers(axis.units.filter { it.target !is VirtualMember }.map { it.target })
            // 计算头	重新设置会使是否存在聚合成员的判定无法完成，需要根据其它数据来判定
            if (axis.isSelectAllStoredMembers) {
                dimData.resetHasScanned()
                continue
            }

            dimData.scanStoredMembers(axis.fixedMembers)
        }
    }

    private fun scanUnit(unit: IComputingUnit) {
        val target = unit.target
        // Entry i of the target belongs to the dimension at position i; a negative value means the
        // unit has no member for that dimension.
        for (i in 0 until target.count) {
            val member = target.get(i)
            if (member >= 0) {
                val dimData = _data[i]
                dimData.scanMember(dimData.dimension.members.get(member))
            }
        }
    }

    private fun scanFilter(
        filter: Filter?,
        mUnit: MultiDimensionAggComputingUnit?
    ) {
        if (filter == null) return
        scanFilterCore(filter, mUnit)
    }

    /**
     * Walks container filters recursively. Any filter that is neither a container nor a dimension
     * filter throws NotSupportedException.
     */
    private fun scanFilterCore(
        filer: Filter, mUnit: MultiDimensionAggComputingUnit?
    ): Unit {
        if (filer is ContainerFilter) {
            if (filer.hasChildren) {
                for (child in filer.children) {
                    scanFilterCore(child, mUnit)
                }
            }
        } else if (filer is DimensionFilter) {
            // Dimensions that the unit already covers as an axis are skipped, since their members
            // were classified by the axis scan.
            if (mUnit != null && mUnit.containsAxis(filer.dimension)) {
                return
            }
            val dimData = _data[filer.dimension.position]
            for (member in filer.members) {
                dimData.scanMember(member)
            }
        } else {
            throw NotSupportedException("$filer is not supported ")
        }
    }

    private var _storedFilter: StoredFilter? = null

    /**
     * Built on first access from the scans done so far, then cached. Scans made after that point
     * do not change the returned filter.
     */
    val storedFilter: StoredFilter
        get() {
            var result = this._storedFilter
            if (result == null) {
                val isAggFilters = ArrayList<StoredFilter.IsAggMemberFilterPair>()
                val init = MutableBitSet.create(dimensions.count)
                for (dimData in this._data) {
                    val dimPosition = dimData.dimension.position
                    val (initValue, aggMemberFilter) = dimData.tryCreateIsAggMemberFilter()
                    // Dimensions whose scanned members were all aggregation targets start as set
                    // bits in the initial bitset instead of carrying a filter.
                    if (initValue) init.setTrue(dimPosition)
                    if (aggMemberFilter != null) {
                        isAggFilters.add(StoredFilter.IsAggMemberFilterPair(dimPosition, aggMemberFilter))
                    }
                }
                result =
                    StoredFilter(
                        dimensions,
                        init,
                        isAggFilters.toTypedArray(),
                        this.hasSomeAggShieldRuleDimensions,
                        this.hasSomeExpressionRuleDimensions
                    )
                _storedFilter = result
            }
            return result
        }

    private fun scanFilter(filters: Iterable<DimensionFilter>) {
        for (item in filters) {
            val dimData = _data[item.dimension.position]
            dimData.scanMembers(item.members)
        }
    }

    private var _hasSomeAggShieldRuleDimensions: IntArray? = null

    /**
     * Positions of dimensions whose hasAggShieldRule is true, computed once and shared by
     * storedFilter and aggShieldRuleMasker.
     */
    private val hasSomeAggShieldRuleDimensions: IntArray
        get() {
            var result = _hasSomeAggShieldRuleDimensions
            if (result == null) {
                val list = ArrayList<Int>()
                for (dimData in _data) {
                    if (dimData.hasAggShieldRule) {
                        list.add(dimData.dimension.position)
                    }
                }
                result = list.toIntArray()
                _hasSomeAggShieldRuleDimensions = result
            }
            return result
        }

    private var _hasSomeExpressionRuleDimensions: IntArray? = null

    private val hasSomeExpressionRuleDimensions: IntArray
        get() {
            var result = _hasSomeExpressionRuleDimensions
            if (result == null) {
                val list = ArrayList<Int>()
                for (dimData in _data) {
                    if (dimData.hasExpressionRule) {
                        list.add(dimData.dimension.position)
                    }
                }
                result = list.toIntArray()
                _hasSomeExpressionRuleDimensions = result
            }
            return result
        }

    private var _masker: AggShieldRuleMasker? = null

    /**
     * Lazily created, like storedFilter, and it fixes the shield-rule dimension list at first
     * access.
     */
    val aggShieldRuleMasker: AggShieldRuleMasker
        get() {
            var result = _masker
            if (result == null) {
                result = AggShieldRuleMasker(dimensions, hasSomeAggShieldRuleDimensions)
                _masker = result
            }
            return result
        }

    fun scanForDynamicCalc(helper: ExpandedDimensionFilter) {
        // Units marked DS-as-D are scanned without the factor flag, so their fixed members and
        // factors count as stored. DS-as-S units classify each member by storage type.
        helper.unitDSAsD?.let { scanUnit(it, false) }
        helper.unitDSAsS?.let { scanUnit(it, true) }

        helper.expandedFilterDSAsD?.let { scanFilter(it, helper.unitDSAsD) }
        helper.expandedFilterDSAsS?.let { scanFilter(it, helper.unitDSAsS) }

        val matchBitmapTypes = helper.matchBitmapTypes

        // This runs after all scans, so dimensions matched as Full or StoredFull always end up
        // reset to dimension-wide answers. The index i is used as the dimension position.
        for (i in 0..matchBitmapTypes.size - 1) {
            val matchBitmapType = matchBitmapTypes[i]
            if (matchBitmapType == MatchBitmapType.Full ||
                matchBitmapType == MatchBitmapType.StoredFull
            ) {
                _data[i].resetHasScanned()
            }
        }
    }

    /**
     * Scans the unit's axes through the two-argument scanUnit and then its dimension filters; the
     * newer variant below reads the unit's targets instead.
     */
    fun scanForMultiDimensionAggOld(unit: MultiDimensionAggComputingUnit) {
        scanUnit(unit)
        scanFilter(unit.getFilters().values)
    }

    /**
     * Each target pair holds a dimension and its members, and every member is classified
     * individually by storage type.
     */
    fun scanForMultiDimensionAgg(unit: MultiDimensionAggComputingUnit) {
        unit.getTargets().forEach {
            val dimension = it.first
            val members = it.second
            val dimData = _data[dimension.position]
            dimData.scanMembers(members)
        }

        scanFilter(unit.getFilters().values)
    }

    fun scanForFullComputing(unit: IComputingUnit, filter: DimensionFilterCollection) {
        scanUnit(unit)
        scanFilter(filter)
    }

    fun scanForLambda(units: Iterable<IComputingUnit>, filter: DimensionFilterCollection) {
        units.forEach { scanUnit(it) }
        scanFilter(filter)
    }

    /**
     * Classifies a single fixed member of one dimension, for example the member being saved.
     */
    fun scanForSave(dimension: Dimension, fixMember: Member) {
        val dimData = _data[dimension.position]
        dimData.scanMember(fixMember)
    }
}
