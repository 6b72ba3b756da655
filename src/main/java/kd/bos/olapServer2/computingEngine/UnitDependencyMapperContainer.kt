/*
 * Sorts computing units by which dimensions their target and factors fix, so that the units
 * depending on a row key, and the unit producing a target, can be found quickly. mapping validates
 * each unit and numbers it by arrival order. It sends the unit to the simple container when the
 * target and every factor fix the same single dimension, and to the complex container otherwise.
 * It also sends the unit to one other-cube container per other-cube key its factors carry. Each
 * container builds lookup maps while units are mapped. createMapper then returns a Mapper that
 * answers queries from those maps, reusing one result list per mapper, so every unit should be
 * mapped before mappers are created.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.collections.SingleIterator
import kd.bos.olapServer2.collections.toReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.tools.Res

/**
 * The optional filter is shared with the validator and with the complex and other-cube containers,
 * where it prunes results; linkedCubes is only used to resolve dimensions of other cubes.
 */
class UnitDependencyMapperContainer(
    private val filter: DimensionFilterCollection? = null,
    private val linkedCubes: ILinkedCubeWorkspaceCollection = ILinkedCubeWorkspaceCollection.EmptyLinkedCubeWorkspaceCollection
) {
    /**
     * Holds every mapped unit in arrival order, so a unit's position here equals the unitSequence
     * given to the containers.
     */
    private val _units = ArrayList<IComputingUnit>()
    private val _complexUnits = ComplexUnitContainer(filter)
    private val _simpleUnits = SimpleUnitContainer()
    /**
     * One container per other-cube key, created lazily the first time a unit references that key.
     */
    private val _otherUnits =
        HashMap<CubeMeasureKey, OtherCubeUnitContainer>()
    private val computingUnitValidator = ComputingUnitValidator(filter)

    val complexUnits: UnitContainer
        get() = _complexUnits

    val simpleUnits: UnitContainer
        get() = _simpleUnits

    val otherUnits: Map<CubeMeasureKey, UnitContainer>
        get() = _otherUnits

    /**
     * The sequence is read before the unit is appended, so the first unit gets 0 and sequences
     * match indexes in _units. The validator runs before any container is touched.
     */
    fun mapping(unit: IComputingUnit) {
        computingUnitValidator.check(unit)
        val unitSequence = _units.size
        val dimensionIndex = isSimpleUnit(unit)
        if (dimensionIndex >= 0) {
            _simpleUnits.mapping(unit, unitSequence, dimensionIndex)
        } else {
            _complexUnits.mapping(unit, unitSequence)
        }
        // A unit with other-cube factors is still placed in the simple or complex container above;
        // it is added to an other-cube container for each key as well, with the same sequence.
        val otherCubeFactors = unit.factors as? IOtherCubeFactorCollection
        if (otherCubeFactors != null) {
            for ((key, factors) in otherCubeFactors.others) {
                val otherCubeUnitContainer = _otherUnits.getOrPut(key) {
                    OtherCubeUnitContainer(filter, linkedCubes, key.cubeId)
                }
                otherCubeUnitContainer.mapping(unit, factors, unitSequence)
            }
        }

        _units.add(unit)
    }

    /**
     * Returns the one dimension that the target and all factors fix, or -1. Example: target
     * overrideCount 1 with members [-1, 5, -1] gives index 1; if every factor also has
     * overrideCount 1 and a non-negative member at 1, the result is 1, but a factor with
     * overrideCount 2 gives -1. With no factors the target's index is returned.
     */
    private fun isSimpleUnit(unit: IComputingUnit): Int {
        val target = unit.target
        if (target.overrideCount != 1) {
            return -1
        }
        var index = -1

        // Takes the first non-negative position, which is the single fixed dimension when
        // overrideCount is 1.
        for (i in 0..<target.count) {
            if (target.get(i) >= 0) {
                index = i
                break
            }
        }

        // An overrideCount of 1 with no non-negative member breaks that assumption, and require
        // throws IllegalArgumentException here.
        require(index >= 0)
        for (factor in unit.factors) {
            if (factor.data.overrideCount == 1 && factor.data.get(index) >= 0) {
                continue
            }
            return -1
        }
        return index
    }


    val count: Int
        get() = _units.size

    operator fun get(index: Int): IComputingUnit {
        return _units.get(index)
    }

    /**
     * Linear search using the units' equals; -1 when the unit was never mapped.
     */
    fun indexOf(unit: IComputingUnit): Int {
        return _units.indexOf(unit)
    }

    /**
     * Indexes units by override-dimension group, then by the member values on those dimensions,
     * once for factors and once for targets.
     */
    private class ComplexUnitContainer(private val filter: DimensionFilterCollection?) :
        UnitContainer() {
        private val _factorMaps = ComplexUnitCollection()
        private val _targetMaps = ComplexUnitCollection()

        /**
         * Every factor goes into the factor map. The target is wrapped as Factor(target, 0) so
         * target lookups return the same FactorUnit type as dependency lookups.
         */
        fun mapping(unit: IComputingUnit, unitSequence: Int) {
            _factorMaps.add(unit.factors, unit, unitSequence)
            val target = unit.target
            val targetKey = target.createOverrideDimensionGroup()
            val targetMap = _targetMaps.getOrCreateMap(targetKey)
            val key = IntArrayKey.Companion.create(target, targetKey)
            val newItem = FactorUnit(Factor(target, 0), unit, unitSequence)
            _targetMaps.addToList(key, targetMap, newItem)
            super.mapping(unit)
        }

        override fun createMapper(): Mapper {
            return ComplexMapper()
        }

        /**
         * Answers lookups by projecting the query key onto each stored dimension group and probing
         * that group's map.
         */
        private inner class ComplexMapper : Mapper() {
            private var overrideKeyCache: IntArrayKey? = null

            // 生成最大个数的intarrayKey 然后只用修改data的值，节省生成新片段时的开销
            private fun getIntArrayKey(rowKey: IDimensionKeys): IntArrayKey {
                // One key array sized by the first query's dimension count is reused for every
                // probe. Each lookup rewrites its data and count, so the cached key is never
                // stored in a map.
                var mIndexes = overrideKeyCache
                if (mIndexes == null) {
                    val mArray = IntArray(rowKey.count)
                    mIndexes = IntArrayKey(mArray, rowKey.count)
                    overrideKeyCache = mIndexes
                }
                return mIndexes
            }

            /**
             * For each dimension group, copies the row's members at the group's dimensions into
             * the cached key and collects matching factor units. Example: group dims {0,2}, row
             * [3,7,9] gives key [3,9] with count 2. findCount counts matched groups, not units,
             * and pruning runs only when units came from more than one group.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val mIndexes = getIntArrayKey(rowKey)
                val mArray = mIndexes.data
                resetResult()
                var findCount = 0
                for (entry in _factorMaps.entries) {
                    val key = entry.key
                    val values = entry.value
                    mIndexes.count = key.overrideCount
                    val indexes: IntArray = key.overrideDimensionIndexes
                    for (i in indexes.indices) {
                        val dimensionIndex: Int = indexes[i]
                        mArray[i] = rowKey.get(dimensionIndex)
                    }
                    val factorUnitList: Array<FactorUnit>? = values.get(mIndexes)
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                        findCount++
                    }
                }
                val result: MutableList<FactorUnit> = this.resultAsList
                if (findCount > 1) {
                    fixResult(rowKey, result)
                }
                return result.toReferenceIterator()
            }

            /**
             * 修复结果集，过滤内层
             */
            private fun fixResult(rowKey: IDimensionKeys, result: MutableList<FactorUnit>) {
                // Without a filter the result is left unchanged. For each filtered dimension,
                // units whose factor fixes that dimension are kept. For units that leave it open,
                // the row member is tested against the filter's members. Since that member depends
                // only on the dimension, either the first open unit breaks the walk and all
                // remaining units stay, or every open unit is removed.
                if (filter == null) {
                    return
                }

                for (dimPos in 0..<rowKey.count) {
                    val dimFilter = filter!!.getByDimensionPosition(dimPos)
                    if (dimFilter == null) {
                        continue
                    }
                    val factorUnits = result.iterator()

                    while (factorUnits.hasNext()) {
                        val fu = factorUnits.next()
                        if (fu.factor.data.get(dimPos) >= 0) {
                            continue
                        }

                        val member = dimFilter.dimension.members
                            .get(rowKey.get(dimPos))
                        if (dimFilter.members.contains(member)) {
                            // 找到成员过滤
                            break
                        }

                        factorUnits.remove() // 内层不符
                    }
                }
            }

            /**
             * Probes each target group in HashMap iteration order and returns the first stored
             * unit of the first match. If no group matches, it throws the resource-defined runtime
             * exception carrying the target.
             */
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                val mIndexes = getIntArrayKey(target)
                val mArray = mIndexes.data

                for (entry in _targetMaps.entries) {
                    val key = entry.key
                    val values = entry.value
                    mIndexes.count = key.overrideCount
                    val indexes: IntArray = key.overrideDimensionIndexes
                    for (i in indexes.indices) {
                        val dimensionIndex: Int = indexes[i]
                        mArray[i] = target.get(dimensionIndex)
                    }
                    val factorUnitList: Array<FactorUnit>? = values.get(mIndexes)
                    if (factorUnitList != null && factorUnitList.size > 0) {
                        return factorUnitList.get(0)
                    }
                }
                throw Res.getRuntimeException(Res.unitDependencyMapperContainerException_3, target)
            }
        }
    }

    /**
     * Stores units that fix one dimension in lists indexed first by dimension, then by member
     * index, so lookups need no hashing.
     */
    private class SimpleUnitContainer : UnitContainer() {
        private val _factorMaps = SimpleUnitCollection()
        private val _targetMaps = SimpleUnitCollection()

        /**
         * Re-checks the conditions isSimpleUnit established and throws IllegalArgumentException
         * when any fails. It then files every factor and the target under the member each fixes on
         * dimensionIndex.
         */
        fun mapping(unit: IComputingUnit, unitSequence: Int, dimensionIndex: Int) {
            val factorMap = _factorMaps.getOrCreateDimensionList(dimensionIndex)
            for (factor in unit.factors) {
                if ((!(factor.data.overrideCount == 1))) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                val memberIndex = factor.data.get(dimensionIndex)
                if (!(memberIndex >= 0)) {
                    throw IllegalArgumentException("Failed requirement.")
                }
                val factorUnitList =
                    _factorMaps.getOrCreateMemberList(
                        factorMap, memberIndex
                    )
                val newItem = FactorUnit(factor, unit, unitSequence)
                factorUnitList.add(newItem)
            }

            val target = unit.target
            if ((!(target.overrideCount == 1))) {
                throw IllegalArgumentException("Failed requirement.")
            }
            val targetIndex = target.get(dimensionIndex)
            if ((!(targetIndex >= 0))) {
                throw IllegalArgumentException("Failed requirement.")
            }

            val targetMap = _targetMaps.getOrCreateDimensionList(dimensionIndex)
            val targetList =
                _targetMaps.getOrCreateMemberList(
                    targetMap, targetIndex
                )
            targetList.add(FactorUnit(Factor(target, 0), unit, unitSequence))
            super.mapping(unit)
        }

        /**
         * When only one dimension is used and no member has more than one unit, the array-backed
         * mapper is chosen; otherwise the general list scan is used.
         */
        override fun createMapper(): Mapper {
            val mapper: Mapper? = this.tryGetVerySimpleMapper()
            return mapper ?: SimpleMapper()
        }

        /**
         * Scans target lists by ascending dimension index and returns the first unit stored at the
         * target's member. A member beyond a list's length counts as absent, and no match throws.
         */
        private abstract inner class AbstractSimpleMapper : Mapper() {
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                for (targetItem in _targetMaps) {
                    val dimensionIndex = targetItem.first
                    val map = targetItem.second
                    val memberIndex = target.get(dimensionIndex)
                    val factorUnitList = if (memberIndex < map.size) map.get(memberIndex) else null
                    if (factorUnitList != null && factorUnitList.size > 0) {
                        return factorUnitList.get(0)
                    }
                }

                throw Res.getRuntimeException(Res.unitDependencyMapperContainerException_3, target)
            }
        }

        private inner class SimpleMapper : AbstractSimpleMapper() {
            /**
             * Gathers, for every indexed dimension, the units filed under the row's member on that
             * dimension; no pruning is applied here.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                resetResult()
                for (factorItem in _factorMaps) {
                    val dimensionIndex = factorItem.first
                    val map = factorItem.second
                    val memberIndex = rowKey.get(dimensionIndex)
                    val factorUnitList = if (memberIndex < map.size) map.get(memberIndex) else null
                    if (factorUnitList != null) {
                        addAll(factorUnitList)
                    }
                }
                return this.result
            }
        }

        /**
         * Holds a snapshot made at creation time. Units mapped into the container afterwards are
         * not seen by this mapper.
         */
        private inner class VerySimpleMapper(
            private val dimensionIndex: Int,
            private val map: Array<FactorUnit?>
        ) : AbstractSimpleMapper() {
            /**
             * Returns a single-item iterator for a hit. On a miss it returns the result list,
             * which this mapper never fills, so the miss yields no units.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                val memberIndex = rowKey.get(dimensionIndex)
                val factorUnitList = if (memberIndex < map.size) map.get(memberIndex) else null
                return if (factorUnitList != null) SingleIterator(factorUnitList) else this.result
            }
        }

        /**
         * Example: one dimension with member lists [null, [u1], [], [u2]] passes the size check
         * and becomes the array [null, u1, null, u2]. Two indexed dimensions, or any member with
         * two units, returns null.
         */
        private fun tryGetVerySimpleMapper(): VerySimpleMapper? {
            if (_factorMaps.size == 1) {
                val (dimensionIndex, list) = _factorMaps.get(0)
                val simple = list.all({ vs -> vs == null || vs.size <= 1 })
                if (simple) {
                    val resultArray = arrayOfNulls<FactorUnit>(list.size)
                    for (i in list.indices) {
                        val item1 = list.get(i)
                        resultArray[i] = if (item1 != null && item1.size > 0) item1.get(0) else null
                    }
                    return VerySimpleMapper(dimensionIndex, resultArray)
                }
            }
            return null
        }

        /**
         * Entries stay sorted by dimension index. Each lookup walks the list and inserts before
         * the first larger index, so existing [1,4] plus 2 becomes [1,2,4].
         */
        private class SimpleUnitCollection :
            ArrayList<Pair<Int, MutableList<MutableList<FactorUnit>?>>>() {
            /**
             * 获得某个维度成员的因子列表
             */
            fun getOrCreateDimensionList(dimensionIndex: Int): MutableList<MutableList<FactorUnit>?> {
                var insertIndex = size
                for (i in indices) {
                    val item = this.get(i)
                    if (item.first == dimensionIndex) {
                        return item.second
                    } else if (item.first > dimensionIndex) {
                        insertIndex = i
                        break
                    }
                }

                val newItem = Pair(dimensionIndex, ArrayList<MutableList<FactorUnit>?>())
                add(insertIndex, newItem)
                return newItem.second
            }

            fun getOrCreateMemberList(
                source: MutableList<MutableList<FactorUnit>?>,
                memberIndex: Int
            ): MutableList<FactorUnit> {
                // Pads with nulls until memberIndex is valid. Example: size 2 and memberIndex 4
                // add three nulls, because the post-increment check stops after the slot for 4 is
                // added.
                if (memberIndex >= source.size) {
                    // 扩展列表长度
                    var i = source.size
                    if (i <= memberIndex) {
                        do {
                            source.add(null)
                        } while (i++ != memberIndex)
                    }
                }

                var result: MutableList<FactorUnit>? = source.get(memberIndex)
                if (result == null) {
                    result = ArrayList()
                    source.set(memberIndex, result)
                }
                return result
            }
        }
    }

    /**
     * Indexes only the factors that refer to one other cube, keyed like the complex container, so
     * this container can answer dependency lookups but not target lookups.
     */
    private class OtherCubeUnitContainer(
        private val filter: DimensionFilterCollection?,
        private val linkedCubes: ILinkedCubeWorkspaceCollection,
        private val cubeId: Int
    ) :
        UnitContainer() {
        private val _factorMaps = ComplexUnitCollection()

        /**
         * Resolved on every call, so dimension names come from the linked collection's current
         * cube for this id.
         */
        private fun getLinkedCube(): Cube {
            return linkedCubes.getCube(cubeId)
        }

        fun mapping(unit: IComputingUnit, cubeIdFactors: IFactorCollection, unitSequence: Int) {
            _factorMaps.add(cubeIdFactors, unit, unitSequence)
            super.mapping(unit)
        }

        override fun createMapper(): Mapper {
            return OtherCubeMapper()
        }

        private inner class OtherCubeMapper : Mapper() {
            /**
             * If a group covers as many dimensions as the row has and the row fixes all of them,
             * the whole row array is used as one hash lookup. Otherwise the row is projected onto
             * the group's dimensions and every stored key is compared with include. Pruning runs
             * when more than one unit was found, not more than one group.
             */
            override fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit> {
                resetResult()
                val rowKeyArray = rowKey.array
                for (entry in _factorMaps.entries) {
                    val dims = entry.key
                    val overrideMembers = entry.value
                    if (withSameDim(dims.overrideDimensionIndexes, rowKeyArray)) {
                        // A group with no entry for this row is skipped with continue.
                        val o = overrideMembers.get(IntArrayKey(rowKeyArray)) ?: continue
                        for (unitFactor in o) {
                            add(unitFactor)
                        }
                    } else {
                        // Example: group dims [0,2] and row [3,7,8] give [3,8].
                        val overrideIndices = dims.overrideDimensionIndexes.map { item -> rowKeyArray[item] }
                        for (entry1 in overrideMembers.entries) {
                            val rowIndices = entry1.key
                            val unitFactors = entry1.value

                            if (include(rowIndices.data, overrideIndices)) {
                                if (unitFactors.size == 1) {
                                    add(unitFactors.get(0))
                                } else {
                                    addAll(unitFactors)
                                }
                            }
                        }
                    }
                }

                val result: MutableList<FactorUnit> = this.resultAsList
                if (result.size > 1) {
                    fixResult(rowKey, result)
                }
                return this.result
            }

            /**
             * 修复结果集，过滤跨数据立方内层
             */
            private fun fixResult(rowKey: IDimensionKeys, result: MutableList<FactorUnit>) {
                // Same pruning rule as the complex mapper, but the filter belongs to this cube.
                // Each dimension is matched by the linked cube's dimension name, and the row
                // member is translated by member name before the containment test.
                if (filter == null) {
                    return
                }

                for (dimPos in 0..<rowKey.count) {
                    val linkedDimension = getLinkedCube().dimensions[dimPos]
                    val dimFilter = filter!!.getByName(linkedDimension.name)
                    if (dimFilter == null) {
                        continue
                    }
                    val it = result.iterator()
                    while (it.hasNext()) {
                        val factorUnit = it.next()
                        if (factorUnit.factor.data.get(dimPos) < 0) {
                            val linkedMember = linkedDimension.members
                                .get(rowKey.get(dimPos))
                            val member =
                                dimFilter.dimension.members.get(linkedMember.name)
                            if (dimFilter.members.contains(member)) {
                                break
                            }
                            it.remove()
                        }
                    }
                }
            }

            /**
             * Other-cube containers keep no target map, so this lookup always throws.
             */
            override fun findUnitByTarget(target: IDimensionKeys): FactorUnit {
                throw NotSupportedException("otherCube not support findUnitByTarget method")
            }

            /**
             * True only when the number of overridden dimensions equals the row length and the row
             * has a non-negative member at each of them.
             */
            private fun withSameDim(dims: IntArray, rowKey: IntArray): Boolean {
                if (dims.size != rowKey.size) {
                    return false
                }

                for (dim in dims) {
                    if (rowKey[dim] < 0) {
                        return false
                    }
                }

                return true
            }

            /**
             * A stored -1 matches any value. Example: [3,-1] includes [3,8] but [3,5] does not;
             * lengths that differ never match, while two empty inputs do.
             */
            private fun include(array1: IntArray, array2: List<Int>): Boolean {
                if (array1.isEmpty() && array2.isEmpty()) {
                    return true
                }

                if (array1.size != array2.size) {
                    return false
                }

                for (i in array1.indices) {
                    if (array1[i] != -1 && array1[i] != array2.get(i)) {
                        return false
                    }
                }

                return true
            }
        }
    }

    /**
     * Outer key is the set of overridden dimensions; inner key is the member values on those
     * dimensions, mapped to every factor unit registered there.
     */
    private class ComplexUnitCollection
        : HashMap<OverrideDimensionGroup, HashMap<IntArrayKey, Array<FactorUnit>>>() {
        fun getOrCreateMap(dIndexes: OverrideDimensionGroup): HashMap<IntArrayKey, Array<FactorUnit>> {
            var map = get(dIndexes)
            if (map == null) {
                map = HashMap()
                put(dIndexes, map)
            }
            return map
        }

        fun addToList(
            mIndexes: IntArrayKey, map: HashMap<IntArrayKey, Array<FactorUnit>>,
            newItem: FactorUnit
        ) {
            // Kotlin's array plus returns a new array, so each duplicate key replaces the stored
            // array with one element longer; insertion order is kept.
            val value: Array<FactorUnit>? = map.get(mIndexes)
            if (value == null) {
                map.put(mIndexes, arrayOf(newItem))
            } else {
                map.put(mIndexes, value + newItem)
            }
        }

        // Files every factor under its own override group, so one unit can appear in several
        // groups.
        fun add(factors: IFactorCollection, unit: IComputingUnit, unitSequence: Int) {
            for (factor in factors) {
                val data = factor.data
                val dimensionIndexKey = data.createOverrideDimensionGroup()
                val mIndexes = IntArrayKey.Companion.create(data, dimensionIndexKey)
                val dimensionMap = getOrCreateMap(dimensionIndexKey)
                val newItem = FactorUnit(factor, unit, unitSequence)
                addToList(mIndexes, dimensionMap, newItem)
            }
        }
    }

    /**
     * Each mapper owns one list that every query must clear with resetResult before filling.
     * resultAsList hands out that same list so pruning can edit it in place before it is wrapped
     * as an iterator.
     */
    abstract class Mapper {
        private var resultCache = ArrayList<FactorUnit>()

        protected fun resetResult() {
            resultCache.clear()
        }

        protected fun add(item: FactorUnit) {
            resultCache.add(item)
        }

        /**
         * A single item is added directly instead of going through addAll.
         */
        protected fun addAll(items: Array<FactorUnit>) {
            if (items.size == 1) {
                resultCache.add(items[0])
            } else {
                resultCache.addAll(items)
            }
        }

        protected fun addAll(items: List<FactorUnit>) {
            if (items.size == 1) {
                resultCache.add(items.get(0))
            } else {
                resultCache.addAll(items)
            }
        }

        protected val resultAsList: MutableList<FactorUnit>
            get() = this.resultCache

        protected val result: IReferenceIterator<FactorUnit>
            get() = this.resultCache.toReferenceIterator()

        abstract fun getDependencyComputingUnits(rowKey: IDimensionKeys): IReferenceIterator<FactorUnit>

        abstract fun findUnitByTarget(target: IDimensionKeys): FactorUnit
    }

    /**
     * Records units in the order they are mapped. Subclasses fill their own lookup maps and then
     * call this mapping so the unit is also counted and iterable.
     */
    abstract class UnitContainer : Iterable<IComputingUnit> {
        private val units = ArrayList<IComputingUnit>()

        abstract fun createMapper(): Mapper

        protected open fun mapping(unit: IComputingUnit) {
            units.add(unit)
        }

        override fun iterator(): Iterator<IComputingUnit> {
            return units.iterator()
        }

        val count: Int
            get() = units.size

        operator fun get(index: Int): IComputingUnit {
            return units.get(index)
        }
    }
}
