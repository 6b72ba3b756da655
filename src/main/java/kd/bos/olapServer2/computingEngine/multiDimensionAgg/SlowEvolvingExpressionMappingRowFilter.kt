/*
 * Adjusts mapping rows that come from slow-evolving expression units: for each factor it
 * recomputes each registered row's aggregation operator from the current values of the
 * slow-evolving properties. Rows whose operator becomes no-consolidation are removed, and rows
 * whose operator changes are replaced. add registers a unit with its row index and merges that
 * unit's profiles for factorMember into one de-duplicated list. match then evaluates those
 * profiles against the factor. copy rebuilds the filter for a filtered, renumbered row set, and
 * contentEquals and contentHashCode compare filters, including the next one in the chain.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.INumberSetFilter
import kd.bos.olapServer2.collections.refEquals
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.SlowEvolvingProfile
import kd.bos.olapServer2.metadata.expressions.SlowEvolvingExpressionUnit

internal class SlowEvolvingExpressionMappingRowFilter(
    private val factorMember: Member,
    private var slowEvolvingProfiles: List<SlowEvolvingProfile>
) : IMappingRowFilter {

    /**
     * Starts with no profiles, so the first add adopts that unit's profile list as it is.
     */
    constructor(factorMember: Member) : this(factorMember, emptyList())

    /**
     * Pairs a unit with the index of the row it governs in the LocalSafeArray passed to match.
     * Equality compares the unit by identity.
     */
    private class SlowRow(
        val unit: SlowEvolvingExpressionUnit<*>,
        val mappingRowIndex: Int
    ) {
        override fun equals(other: Any?): Boolean {
            return other is SlowRow
                    && unit === other.unit
                    && mappingRowIndex == other.mappingRowIndex
        }

        override fun hashCode(): Int {
            var i = unit.hashCode()
            i = i * 31 + mappingRowIndex
            return i
        }
    }

    override var next: IMappingRowFilter? = null
    /**
     * Grows by one element per add, in add order, which is also the order in which match processes
     * rows.
     */
    private var _items: Array<SlowRow> = emptyArray()

    fun add(unit: SlowEvolvingExpressionUnit<*>, mappingRowIndex: Int) {
        val newProfiles = unit.getSlowEvolvingProfiles(factorMember)

        slowEvolvingProfiles = when {
            slowEvolvingProfiles.isEmpty() -> {
                newProfiles
            }
            // If every new profile is already present, the existing list is kept unchanged.
            newProfiles.all { slowEvolvingProfiles.contains(it) } -> {
                slowEvolvingProfiles
            }
            else -> {
                // For example, existing [A, B] plus new [B, C] gives [A, B, C]: the existing order
                // is kept and only unseen new profiles are appended.
                val list = ArrayList<SlowEvolvingProfile>(newProfiles.size + slowEvolvingProfiles.size)
                slowEvolvingProfiles.forEach {
                    list.add(it)
                }
                newProfiles.forEach {
                    if (!list.contains(it)) {
                        list.add(it)
                    }
                }
                list
            }
        }
        // The row is recorded even when its profiles were already known.
        _items = _items + SlowRow(unit, mappingRowIndex)
    }

    override fun match(factor: IDimensionKeys, result: LocalSafeArray) {
        // With exactly one profile, its value is computed once and passed singly to recheckFactor.
        // Zero or several profiles go through moreMatch as property/value pairs.
        if (slowEvolvingProfiles.size == 1) {
            val slowEvolvingProfile = slowEvolvingProfiles[0]
            val newValue = slowEvolvingProfile.slowEvolvingSet(factor)
            _items.forEach {
                val mappingRow = result.get(it.mappingRowIndex)
                val originOpt = AggOperators.getOperator(mappingRow.sourceOpt)
                val newOpt = it.unit.recheckFactor(factorMember, originOpt, slowEvolvingProfile.property, newValue)
                // A no-consolidation operator drops the row from the result entirely.
                if (newOpt.isNoConsolidation) {
                    result.removeAt(it.mappingRowIndex)
                }
                else {
                    val originOperator = AggOperators.getOperator(mappingRow.sourceOpt)
                    // A new row is built only when the operator actually changes. It keeps the
                    // source member and both duplication flags and swaps just the operator.
                    if (originOperator != newOpt) {
                        val newMappingRow = MemberAggDependencyMappingRow.create(
                            mappingRow.sourceMember,
                            newOpt,
                            mappingRow.mustDuplicate,
                            mappingRow.mustReferencedOrDuplicate)
                        result.update(it.mappingRowIndex, newMappingRow)
                    }
                }
            }
        }
        else {
            moreMatch(factor, result)
        }
    }

    private fun moreMatch(factor: IDimensionKeys, result: LocalSafeArray) {
        // Every profile is evaluated against the factor once, before any row is rechecked, so all
        // units see the same set of changed values.
        val changedValues = ArrayList<KeyValueEntry<String, Any?>>(slowEvolvingProfiles.size)
        slowEvolvingProfiles.forEach {
            val newValue = it.slowEvolvingSet(factor)
            changedValues.add(KeyValueEntry(it.property, newValue))
        }
        _items.forEach {
            val mappingRow = result.get(it.mappingRowIndex)
            val originOpt = AggOperators.getOperator(mappingRow.sourceOpt)
            val newOpt = it.unit.recheckFactor(factorMember, originOpt, changedValues)
            if (newOpt.isNoConsolidation) {
                result.removeAt(it.mappingRowIndex)
            }
            else {
                val originOperator = AggOperators.getOperator(mappingRow.sourceOpt)
                if (originOperator != newOpt) {
                    val newMappingRow = MemberAggDependencyMappingRow.create(
                        mappingRow.sourceMember,
                        newOpt,
                        mappingRow.mustDuplicate,
                        mappingRow.mustReferencedOrDuplicate)
                    result.update(it.mappingRowIndex, newMappingRow)
                }
            }
        }
    }

    override fun copy(filter: INumberSetFilter, rowsIndexMapping: IntArray): IMappingRowFilter? {
        // The filter is dirty if any row index is renumbered or any unit's target position fails
        // the filter. A renumbering ends the scan at once, since that alone forces a rebuild.
        var isDirty = false
        for (item in _items) {
            if (item.mappingRowIndex != rowsIndexMapping[item.mappingRowIndex]) {
                isDirty = true
                break
            }

            val target = item.unit.target
            if (!filter.match(target.position)) {
                isDirty = true
            }
        }

        if (isDirty) {
            // For example, items at rows 2 and 5 with rowsIndexMapping[2] = 1 and
            // rowsIndexMapping[5] = 3 are kept as rows 1 and 3 if their targets pass.
            val newItems = ArrayList<SlowRow>(_items.size)
            _items.forEach {
                val target = it.unit.target
                if (filter.match(target.position)) {
                    newItems.add(SlowRow(it.unit, rowsIndexMapping[it.mappingRowIndex]))
                }
            }
            if (newItems.isEmpty()) {
                // When no unit's target passes, null is returned instead of an empty filter.
                return null
            }
            val newFilter = SlowEvolvingExpressionMappingRowFilter(factorMember, slowEvolvingProfiles)
            newFilter._items = newItems.toTypedArray()
            return newFilter
        }
        // Nothing changed, so this instance is reused as it is.
        return this
    }

    override fun contentEquals(other: IMappingRowFilter): Boolean {
        // Items are compared through SlowRow equality, so filters built from equal but distinct
        // unit objects do not match.
        return (this === other)
                || (other is SlowEvolvingExpressionMappingRowFilter
                    && factorMember === other.factorMember
                    && refEquals(slowEvolvingProfiles, other.slowEvolvingProfiles)
                    && _items.contentEquals(other._items)
                    && next.contentEquals(other.next))
    }

    override fun contentHashCode(): Int {
        // Folds in the factor member, each profile, each item's unit and row index, and then the
        // next filter, in the order contentEquals checks them.
        var hash = 0
        hash = factorMember.hashCode()
        slowEvolvingProfiles.forEach {
            hash = hash * 31 + it.hashCode()
        }
        _items.forEach {
            hash = (hash * 31 + it.unit.hashCode()) * 31 + it.mappingRowIndex
        }
        val next = this.next
        if (next != null) hash = hash * 31 + next.contentHashCode()
        return hash
    }
}
