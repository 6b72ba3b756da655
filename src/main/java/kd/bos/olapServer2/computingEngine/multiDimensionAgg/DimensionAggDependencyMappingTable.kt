/*
 * Builds, for each member of one dimension, the aggregation targets (mapping rows) that the member
 * feeds, then serves them to callers. addAxis, addStoredMember and the addUnit overloads turn
 * fixed members and expression units into addRow calls. A member with one row keeps it inline as a
 * Long in mapToOneTarget; a second row or a piecewise/slow-evolving entry moves the rows to a
 * collection in mapToTarget and leaves the marker in mapToOneTarget. mappingRows and
 * tryGetMappingRows read this two-level layout and add the ALL row when an ALL-member unit was
 * seen. optimize can flatten everything into one LongArray, and deepZip shares equal collections.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer2.collections.InMemoryMutableDictionary
import kd.bos.olapServer2.collections.SplitIntHashMap
import kd.bos.olapServer2.collections.SplitIntHashMapLong
import kd.bos.olapServer2.common.DebugContext
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.DateScopeTreeEvolutionExpressionAnalyzer
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel
import kd.bos.olapServer2.metadata.expressions.ALLMemberExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggExpressionUnit
import kd.bos.olapServer2.metadata.expressions.AggFactor
import kd.bos.olapServer2.metadata.expressions.AggStaticExpressionUnit
import kd.bos.olapServer2.metadata.expressions.ExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnit
import kd.bos.olapServer2.metadata.expressions.PiecewiseExpressionUnitV2
import kd.bos.olapServer2.metadata.expressions.SlowEvolvingExpressionUnit
import kd.bos.olapServer2.metadata.expressions.StoredUnit
import kd.bos.olapServer2.metadata.expressions.TreeEvolvingExpressionUnit
import kd.bos.olapServer2.tools.Res

/**
 * Two null filters are equal, one null filter is not equal to a non-null one, and two non-null
 * filters defer to contentEquals on the receiver.
 */
internal fun IMappingRowFilter?.contentEquals(otherFilter: IMappingRowFilter?): Boolean {
    return if (this != null && otherFilter != null) {
        this.contentEquals(otherFilter)
    } else {
        this == null && otherFilter == null;
    }
}

// In mapToOneTarget the value -9223372032559808513L marks a member whose rows are kept in mapToTarget.
internal class DimensionAggDependencyMappingTable(override val dimension: Dimension, override val sourceVersion: Long = 0L, private val dynamicCalcEnabled: Boolean = false, private val isAggToVirtual: Boolean = false, ) : IDimensionAggDependencyMappingTable
{
    private val dimensionPosition = dimension.position
    private val mapToTarget = SplitIntHashMap.create<MemberAggDependencyMappingRowCollection>()
    // Value 0 means the member has no rows; any value other than 0 or the marker is the member's
    // only row, stored inline.
    private val mapToOneTarget = SplitIntHashMapLong.create()

    // Cleared once any member needs a collection, or when a select-all-stored axis also has units.
    private var _isAllMapToOneTarget = true
    // Static, tree-evolving and slow-evolving units turn this off, so stored members must be added
    // before them.
    private var allowAddStoredMember = true
    private var _notAnyExpressionRule = true
    private var _isSelectAllStoredMembers = false
    private var containALLMember = false
    private var _mappingRow4ALLMember: MemberAggDependencyMappingRow? = null
    // Built on first read as a PLUS row targeting ALL and kept for later reads.
    private val mappingRow4ALLMember: MemberAggDependencyMappingRow get(){
        val it = _mappingRow4ALLMember
        return if(it != null) it else MemberAggDependencyMappingRow.create(dimension.members["ALL"].position, AggOperators.PLUS, false, false, true)
                .also { this._mappingRow4ALLMember = it }
    }
    // Puts the ALL row first for every member that has rows; an inline row r becomes the
    // collection [ALL, r] and the entry is switched to the marker.
    private fun addALLMemberToRows(){
        mapToOneTarget.foreach{ memberPosition, row->
            if (row == -9223372032559808513L){
                val rows = mapToTarget[memberPosition]
                rows?.add(0, mappingRow4ALLMember)
            }else{
                val rows = MemberAggDependencyMappingRowCollection()
                rows.add(mappingRow4ALLMember)
                rows.add(MemberAggDependencyMappingRow(row))
                mapToTarget[memberPosition] = rows
                mapToOneTarget[memberPosition] = -9223372032559808513L
            }
        }
    }
    // The ALL rows are added only after every unit, so they sit at index 0 of each collection.
    constructor(axis: Axis, includeAggSelfToSelf: Boolean) : this(axis.dimension) {
        this.addAxis(axis, includeAggSelfToSelf)
        if (containALLMember){
            addALLMemberToRows()
        }
    }

    fun addStoredMember(storedMember: Member){
        require(allowAddStoredMember) { Res.dimensionAggDependencyMappingTable_1 }
        // When dynamic calculation is on, the member must be stored or have an enabled rule
        // expression.
        require(!(dynamicCalcEnabled && !storedMember.storageType.isStored && !storedMember.enabledRuleExpression)) { Res.format(Res.dimensionAggDependencyMappingTable_2, storedMember.name, storedMember.storageType) }
        val memberPosition = storedMember.position
        require(!isAggToVirtual)
        addRow(memberPosition, MemberAggDependencyMappingRow.create(memberPosition, AggOperators.PLUS, true, false, false))
        // Under DateScope, each proxy position other than the member itself, and not negative,
        // also maps to the stored member.
        if(dimension.treeEvolutionScopeModel == TreeEvolutionScopeModel.DateScope){
            for (it in storedMember.proxyMembers) {
                if(it != memberPosition && it >= 0)
                    addRow(it, MemberAggDependencyMappingRow.create(memberPosition, AggOperators.PLUS, true, false, false))
            }
        }
    }

    // Fixed members are added before units because units turn allowAddStoredMember off; a later
    // addAxis with fixed members would fail the require.
    fun addAxis(axis: Axis, includeAggSelfToSelf: Boolean) {
        // Select-all-stored makes mappingRows add each stored member's own row; with units present
        // the table no longer counts as all one-target.
        if(axis.isSelectAllStoredMembers){
            if (axis.units.isNotEmpty())
                _isAllMapToOneTarget = false
            _isSelectAllStoredMembers = true
        }
        for (fixedMember in axis.fixedMembers) {
            addStoredMember(fixedMember)
        }
        for (unit in axis.units) {
            addUnit(unit, includeAggSelfToSelf)
        }
    }

    // ALL-member units add no rows; they only set containALLMember, which the constructor and
    // lookups act on later.
    fun addUnit(unit: ExpressionUnit, includeAggSelfToSelf: Boolean){
        val targetPosition = unit.target.position
        when (unit) {
            is AggStaticExpressionUnit -> addUnit(targetPosition, unit.factors, includeAggSelfToSelf)
            is PiecewiseExpressionUnit -> addUnit(targetPosition, unit, includeAggSelfToSelf)
            is SlowEvolvingExpressionUnit<*> -> addUnit(targetPosition, unit, includeAggSelfToSelf)
            is TreeEvolvingExpressionUnit -> addUnit(unit.target, unit, includeAggSelfToSelf)
            is ALLMemberExpressionUnit -> containALLMember = true
            else -> throwNotSupportedException(unit)
        }
    }
    private fun throwNotSupportedException(unit: ExpressionUnit): Nothing{
        throw NotSupportedException("not support ${unit::class.java.name}.")
    }

    // Each proxy factor is split into a member id and an operator; proxies of the target itself
    // get a self-style PLUS row when self rows are wanted, and every other factor gets a row with
    // its own operator.
    private fun addUnit(targetMember: Member, unit: TreeEvolvingExpressionUnit, includeAggSelfToSelf: Boolean){
        val targetPosition = targetMember.position
        val proxyMembers: Set<Int> = targetMember.proxyMembers.toSet()
        for (elem in unit.proxyFactorList) {
            val pair = DateScopeTreeEvolutionExpressionAnalyzer.MemberIDAndOperator(elem)
            if(pair.id in proxyMembers && includeAggSelfToSelf) {
                addRow(pair.id, MemberAggDependencyMappingRow.create(targetPosition, AggOperators.PLUS, true, true, false))
            }else {
                addRow(pair.id, MemberAggDependencyMappingRow.create(targetPosition, pair.operator, false,false, false))
            }
        }
        if (includeAggSelfToSelf)
            addRow(targetPosition, MemberAggDependencyMappingRow.create(targetPosition, AggOperators.PLUS, true, true, false))
        allowAddStoredMember = false
    }

    // Each factor maps to the target with its operator and the isAggToVirtual flag; the self row
    // is refused for virtual targets.
    private fun addUnit(targetPosition: Int, factors: Iterable<AggFactor>, includeAggSelfToSelf: Boolean){
        for (it in factors) {
            this.addRow(it.factor.position, MemberAggDependencyMappingRow.create(targetPosition, it.operator, false,false, isAggToVirtual))
        }
        if (includeAggSelfToSelf){
            require(!isAggToVirtual)
            addRow(targetPosition, MemberAggDependencyMappingRow.create(targetPosition, AggOperators.PLUS, true, true, false))
        }
        allowAddStoredMember = false
    }
    // Besides the plain factor rows, every slow-evolving member gets a complex entry, which forces
    // it into a collection in mapToTarget.
    private fun addUnit(targetPosition: Int, unit: SlowEvolvingExpressionUnit<*>, includeAggSelfToSelf: Boolean){
        addUnit(targetPosition, unit.factors, includeAggSelfToSelf)
        _notAnyExpressionRule = false
        val slowEvolvingMembers = unit.getSlowEvolvingMembers()
        while(slowEvolvingMembers.hasNext()){
            val it = slowEvolvingMembers.next()
            val list = getComplexRows(it.position)
            list.add(it, unit)
        }
    }

    // For V2 units the base expression and every branch must be aggregations, and the last branch
    // must have no scope; the base factors are then added without a self row.
    private fun addUnit(targetPosition: Int, unit: PiecewiseExpressionUnit, includeAggSelfToSelf: Boolean){
        if(unit is PiecewiseExpressionUnitV2) {
            unit.baseExpression?.let { baseExp ->
                if (baseExp !is AggExpressionUnit) throw NotSupportedException("baseExp !is AggExpressionUnit")
                if (unit.expressions.isNotEmpty()) {
                    if (unit.expressions.any { it.calcExpression !is AggExpressionUnit } || unit.expressions.last().scope != null)
                        throw NotSupportedException("unit.expressions.any { it.calcExpression !is AggExpressionUnit } || unit.expressions.last().scope != null")
                }
                this.addUnit(targetPosition, baseExp.factors, false)
            }
        }
        // Each static-aggregation branch adds a piecewise entry for each of its factors, tagged
        // with the branch index; StoredUnit branches add nothing.
        unit.expressions.forEachIndexed { i, it ->
            when (val lambda = it.calcExpression) {
                is AggStaticExpressionUnit -> lambda.factors.forEach { this.add(unit, i, it) }
                is StoredUnit -> Unit
                else -> throwNotSupportedException(lambda)
            }
        }
        _notAnyExpressionRule = false
        if (includeAggSelfToSelf){
            require(!isAggToVirtual)
            addRow(targetPosition, MemberAggDependencyMappingRow.create(targetPosition, AggOperators.PLUS, true, true, false))
        }
    }

    // Resolves by the inline value: 0 gives no rows (or just ALL), the marker reads the
    // collection, and anything else is the single row.
    override fun mappingRows(factor: IDimensionKeys, result: LocalSafeArray) {
        val memberPosition = factor[dimensionPosition]
        val row = mapToOneTarget[memberPosition]
        when (row){
            0L -> if(containALLMember) result.reset(mappingRow4ALLMember.value) else result.clear()
            -9223372032559808513L ->{
                val mappingRows = mapToTarget[memberPosition]
                when {
                    mappingRows == null -> if(containALLMember) result.reset(mappingRow4ALLMember.value) else result.clear()
                    else -> mappingRows.mappingRows(factor, result)
                }
            }
            else ->{
                // addALLMemberToRows converts every inline row when ALL is present, so an inline
                // value together with ALL breaks that rule and fails here.
                require(!containALLMember)
                result.reset(row)
            }
        }
        if (_isSelectAllStoredMembers && !dimension.isCalculatedMember(memberPosition)){
            result.autoInsertStoredMember(memberPosition)
        }
    }

    // An inline row or the ALL row is wrapped in a new collection on each call; for marked members
    // the stored collection itself is returned.
    override fun tryGetMappingRows(memberPosition: Int):MemberAggDependencyMappingRowCollection?{
        val row = mapToOneTarget[memberPosition]
        return when (row){
            0L ->
                if(containALLMember) MemberAggDependencyMappingRowCollection(mappingRow4ALLMember.value)
                else null
            -9223372032559808513L ->
                mapToTarget[memberPosition]
            else ->{
                require(!containALLMember)
                MemberAggDependencyMappingRowCollection(row)
            }
        }
    }

    // The first row is stored inline; a later one goes through getComplexRows, e.g. addRow(5, a)
    // then addRow(5, b) yields the collection [a, b].
    private fun addRow(memberPosition: Int, row: MemberAggDependencyMappingRow){
        val old = mapToOneTarget[memberPosition]
        when {
            old == 0L -> mapToOneTarget[memberPosition] = row.value
            else -> getComplexRows(old, memberPosition).add(row)
        }
    }

    // Writes the marker first for members with no rows, so the overload below creates an empty
    // collection and does not wrap a zero row.
    private fun getComplexRows(memberPosition: Int): MemberAggDependencyMappingRowCollection{
        val old = mapToOneTarget[memberPosition].let {
            if (it == 0L) {
                mapToOneTarget[memberPosition] = -9223372032559808513L
                -9223372032559808513L
            } else it
        }
        return getComplexRows(old, memberPosition)
    }

    // Either converts an inline row into a one-row collection and marks the member, or creates an
    // empty one for a marked member, or returns the existing collection; the last two cases also
    // clear _isAllMapToOneTarget.
    private fun getComplexRows(old: Long, memberPosition: Int): MemberAggDependencyMappingRowCollection{
        val list: MemberAggDependencyMappingRowCollection
        val it = mapToTarget[memberPosition]
        if (it == null){
            list = MemberAggDependencyMappingRowCollection()
            if (old != -9223372032559808513L){
                // These checks only run inside DebugContext.onTrace.
                DebugContext.onTrace { require(old != 0L) }
                list.add(MemberAggDependencyMappingRow(old))
                mapToOneTarget[memberPosition] = -9223372032559808513L
                this._isAllMapToOneTarget = false
            }
            mapToTarget[memberPosition] = list
        } else {
            list = it
            DebugContext.onTrace { require(old == -9223372032559808513L) }
            this._isAllMapToOneTarget = false
        }
        return list
    }

    // Piecewise entries always live in a collection, even for a member's first row.
    private fun add(unit: PiecewiseExpressionUnit, pairIndex: Int, factor: AggFactor){
        val memberPosition = factor.factor.position
        val list = getComplexRows(memberPosition)
        list.add(unit, pairIndex, factor)
    }

    override val isAllMapToOneTarget: Boolean
        get() {
            // With ALL present every member with rows uses a collection, so the flag is true only
            // when neither map holds any index.
            if(containALLMember) return mapToOneTarget.maxIndex() == -1 && mapToTarget.maxIndex() == -1
            return _isAllMapToOneTarget
        }

    override val notAnyExpressionRule get() = _notAnyExpressionRule

    // Inline rows print first; marked entries are skipped there because the mapToTarget pass
    // prints them.
    override fun toString(): String {
        return buildString {
            append("${dimension.name}[${dimension.position}]:")
            val members = dimension.members
            mapToOneTarget.foreach{ index, mapRow ->
                if(mapRow != -9223372032559808513L){
                    append(" ${getMemberName(members[index])}:{")
                    val row = MemberAggDependencyMappingRow(mapRow)
                    append(row.getDebugString(row.getMemberName(dimension)))
                    append("}")
                }
            }
            mapToTarget.foreach{ index, mapRows ->
                append(" ${getMemberName(members[index])}:{")
                append(mapRows.mappingRow.joinToString {
                    val row = MemberAggDependencyMappingRow(it)
                    row.getDebugString(row.getMemberName(dimension))
                })
                append("}")
            }
        }
    }

    private fun getMemberName(member: Member): String {
        return "${member.name}[${member.position}]"
    }

    // Only plain aggregation tables without ALL are flattened. Slot i holds member i's inline row,
    // or a range into the overflow area after maxMemberIndex. E.g. maxMemberIndex 9, member 3 with
    // 3 rows and member 7 with 2 gives size 15. If member 3 is visited first, its rows fill slots
    // 10..12 with mappings[3] = range(10, 3), and member 7 fills 13..14. Tables whose size would
    // reach maxMappingSize stay as they are.
    fun optimize(maxMappingSize: Int = 0x10000): IDimensionAggDependencyMappingTable{
        if(_notAnyExpressionRule && !containALLMember) {
            var maxMemberIndex = -1
            var moreDataTotal = 0
            maxMemberIndex = Math.max(maxMemberIndex, mapToOneTarget.maxIndex())
            mapToTarget.foreach { i, item ->
                maxMemberIndex = Math.max(maxMemberIndex, i)
                val rows = item.mappingRow
                // Only collections of more than one row need overflow slots; an empty collection
                // maps to 0 and a single row is stored inline.
                if (rows.size > 1) moreDataTotal += rows.size
            }
            // rows of members with several targets are stored after the per-member slots
            var moreDataWriteIndex = maxMemberIndex + 1
            val size = moreDataWriteIndex + moreDataTotal
            if (size >= maxMappingSize) return this
            val mappings = LongArray(size) { 0L }
            // Marked entries are skipped here; the mapToTarget pass below fills their slots.
            mapToOneTarget.foreach { i, item ->
                if (item != -9223372032559808513L) mappings[i] = item
            }
            mapToTarget.foreach { i, item ->
                val rows = item.mappingRow
                mappings[i] = when (rows.size) {
                    0 -> 0L
                    1 -> rows[0]
                    else -> {
                        val mi = moreDataWriteIndex
                        for (row in rows) {
                            mappings[moreDataWriteIndex++] = row
                        }
                        MemberAggDependencyMappingRange.create(mi, rows.size).value
                    }
                }
            }
            return SimpleAggDependencyMappingTable(dimension, _isAllMapToOneTarget, _isSelectAllStoredMembers, mappings, maxMemberIndex + 1)
        }
        return this
    }

    // Each collection is replaced by the first equal one seen under the equality comparer, so
    // duplicate row lists share one instance; a reused instance gets addRef before it is returned.
    fun deepZip(){
        val sharedSet = InMemoryMutableDictionary<MemberAggDependencyMappingRowCollection, MemberAggDependencyMappingRowCollection>(MemberAggDependencyMappingRowCollectionEqualityComparer)
        mapToTarget.replaceAll{ _, it ->
            val old = sharedSet[it]
            (if(old == null){
                sharedSet.addOrUpdate(it, it)
                it
            }else{
                if(!old.isFrozen)
                    old.addRef()
                old.addRef()
                old
            })
        }
    }
}
