/*
 * Groups computing units that share one dimension filter and set of linked cubes, and records
 * which other levels must be computed first. Levels form a dependency graph that addDependency
 * keeps free of cycles, and levelNumber gives each level's depth in that graph. Units go into two
 * lists: multi-dimension aggregation units and plain IComputingUnit units. check() validates both
 * lists before execution. createDependencyMapperContainer and checkUnitLinkedCubeFactors work only
 * on the plain units, mapping their dependencies and validating factors that read another cube.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggComputingUnit
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.query.models.DimensionFilter
import kd.bos.olapServer2.tools.Res

class ComputingLevel(
    val filter: DimensionFilterCollection = DimensionFilterCollection(),
    val includeDynamicMemberWhenNullFilter: Boolean = false,
    val linkedCubes: ILinkedCubeWorkspaceCollection = ILinkedCubeWorkspaceCollection.EmptyLinkedCubeWorkspaceCollection
) {
    /**
     * Builds the filter from the cube's dimensions and the command's filter, and takes the
     * dynamic-member flag from the command.
     */
    constructor(cube: Cube, cmd: ComputingCommandInfo, linkedCubes: ILinkedCubeWorkspaceCollection) : this(
        DimensionFilterCollection.from(cube.dimensions, cmd.filter),
        cmd.includeDynamicMemberWhenNullFilter,
        linkedCubes
    )

    /**
     * Stays null until the first dependency is added, so a level without dependencies allocates no
     * list.
     */
    private var _dependencies: ArrayList<ComputingLevel>? = null
    /**
     * With no dependencies, a new empty list is returned on each read rather than a stored one.
     */
    val dependencies: List<ComputingLevel>
        get() = _dependencies ?: ArrayList<ComputingLevel>()

    /**
     * Throws if this level is already reachable from the new level, including the level itself,
     * because adding it would close a cycle. For example, if A depends on B, then
     * B.addDependency(A) finds B among A's dependencies and throws.
     */
    fun addDependency(level: ComputingLevel) {
        if (find(this, level)) {
            throw RuntimeException(Res.computingLevel_1)
        }

        val dependencies = _dependencies ?: ArrayList<ComputingLevel>().also { _dependencies = it }
        dependencies.add(level)
    }

    /**
     * Depth-first search with no visited set, so a dependency shared by several paths is walked
     * once per path.
     */
    private fun find(target: ComputingLevel, source: ComputingLevel): Boolean {
        if (target === source)
            return true
        source._dependencies?.forEach {
            if (find(target, it))
                return true
        }
        return false
    }

    /**
     * True in exactly the cases where levelNumber returns 0.
     */
    val levelNumberIsZero: Boolean
        get() {
            return _dependencies?.size == 0 || _dependencies == null
        }

    /**
     * One more than the highest levelNumber among the dependencies, recomputed recursively on
     * every read. For example, a level depending on a leaf (0) and on a level of 1 gets 2. The
     * recursion ends because addDependency rejects cycles.
     */
    val levelNumber: Int
        get() {
            val dependencies = _dependencies ?: return 0
            if (dependencies.size == 0)
                return 0
            var max = 0
            dependencies.forEach {
                val itemLevelNumer = it.levelNumber
                if (itemLevelNumer > max)
                    max = itemLevelNumer
            }
            return max + 1
        }

    /**
     * Only these units are checked by checkMultiDimensionAgg and by the first loop of
     * checkVirtualMember.
     */
    private val _multiAggUnits = ArrayList<MultiDimensionAggComputingUnit>()
    val multiAggUnits: List<MultiDimensionAggComputingUnit>
        get() = _multiAggUnits


    fun add(unit: MultiDimensionAggComputingUnit) {
        _multiAggUnits.add(unit)
    }

    /**
     * The multi-aggregation test runs first. A multi-aggregation unit with no axes is dropped
     * without an error, and any other type throws.
     */
    fun addAnyUnit(unit: Any) {
        if (unit is MultiDimensionAggComputingUnit) {
            if (unit.axes.isNotEmpty())
                add(unit)
        }
        else if (unit is IComputingUnit) {
            add(unit)
        }
        else {
            throw NotSupportedException("not supported unitType")
        }
    }

    /**
     * Plain units, reached through count, get and allUnit.
     */
    private val units = ArrayList<IComputingUnit>()

    val count: Int
        get() = units.size

    operator fun get(index: Int): IComputingUnit {
        return units[index]
    }

    fun add(unit: IComputingUnit) {
        units.add(unit)
    }

    /**
     * Units whose compute mode is FullNull are left out of the mapping.
     */
    fun createDependencyMapperContainer(): UnitDependencyMapperContainer {
        val dependencies = UnitDependencyMapperContainer(filter, linkedCubes)
        units.forEach {
            if (it.computeMode == ComputeMode.FullNull)
                return@forEach
            dependencies.mapping(it)
        }
        return dependencies
    }

    /**
     * No two plain units may share a target; duplicates are decided by OverrideData's equality in
     * the HashSet. The multi-aggregation and virtual-member checks run after this.
     */
    fun check() {
        val targetMembers = HashSet<OverrideData>()
        for (i in 0 until count) {
            val unit = get(i)
            if (targetMembers.contains(unit.target))
                throw Res.getRuntimeException(Res.computingLevelException_1, unit)
            targetMembers.add(unit.target)
        }
        checkMultiDimensionAgg()
        checkVirtualMember()
    }

    /**
     * Rejects virtual members as targets, both in multi-aggregation axis expressions and in the
     * coordinates of plain unit targets.
     */
    private fun checkVirtualMember() {
        for (unit in _multiAggUnits) {
            for (axis in unit.axes) {
                for (expression in axis.units) {
                    if (expression.target.isVirtualMember) {
                        throw Res.getRuntimeException(Res.computingLevelException_5, unit, expression.target.name)
                    }
                }
            }
        }

        for (unit in units) {
            val target = unit.target
            (0 until target.count).forEach {
                val index = target[it]
                // A negative index means the target leaves this dimension open, so there is no
                // member to test.
                if (index >= 0) {
                    val member = target.dimensions[it].members[index]
                    if (member.isVirtualMember) {
                        throw Res.getRuntimeException(Res.computingLevelException_5, unit, member.name)
                    }
                }
            }
        }
    }

    /**
     * Runs in two passes. The first collects every axis target per dimension position and rejects
     * repeats. The second rejects any factor or fixed member that is also a target on the same
     * dimension.
     */
    private fun checkMultiDimensionAgg() {
        if (_multiAggUnits.isEmpty())
            return

        // 目标成员去重
        var targetMembers = arrayOfNulls<MutableSet<Member>>(0)
        for (multiAggUnit in _multiAggUnits) {
            for (axis in multiAggUnit.axes) {
                val dimPos = axis.dimension.position
                if (dimPos >= targetMembers.size) {
                    // The array grows on demand. For example, an axis at position 3 on an empty
                    // array grows it to 4 slots, and slots of dimensions without axes stay null.
                    targetMembers = targetMembers.copyOf(dimPos + 1)
                }
                var bits = targetMembers[dimPos]
                if (bits == null) {
                    // The set for a dimension comes from a new DimensionFilter on that dimension
                    // and is then filled with targets.
                    bits = DimensionFilter(axis.dimension).members
                    targetMembers[dimPos] = bits
                }
                for (unit in axis.units) {
                    // A member may be targeted only once per dimension across all
                    // multi-aggregation units, not just within one axis.
                    if (bits.contains(unit.target)) {
                        throw Res.getNotSupportedException(Res.computingLevelException_2, unit.target.name)
                    }
                    bits.add(unit.target)
                }
            }
        }

        // 公式表达式不能包含目标成员
        for (multiAggUnit in _multiAggUnits) {
            for (axis in multiAggUnit.axes) {
                val dimPos = axis.dimension.position
                if (dimPos < targetMembers.size) {
                    val bits = targetMembers[dimPos] ?: continue
                    for (unit in axis.units) {
                        for (factor in unit.factors) {
                            if (bits.contains(factor.factor))
                                throw Res.getNotSupportedException(
                                    Res.computingLevelException_3,
                                    axis.dimension.name,
                                    factor.factor.name
                                )
                        }
                    }
                    // Fixed members of an axis may not be targets on that dimension either.
                    for (member in axis.fixedMembers) {
                        if (bits.contains(member))
                            throw Res.getNotSupportedException(
                                Res.computingLevelException_4,
                                axis.dimension.name,
                                member.name
                            )
                    }
                }
            }
        }
    }


    /**
     * Returns the backing list itself, not a copy.
     */
    val allUnit: List<IComputingUnit>
        get() {
            return units
        }

    /**
     * For each unit, checks the factors that read the linked cube and measure named by
     * cubeMeasureKey against which dimensions the unit's target fixes.
     */
    fun checkUnitLinkedCubeFactors(
        cubeMeasureKey: CubeMeasureKey,
        units: Iterable<IComputingUnit>
    ) {
        for (unit in units) {
            val mainCubeDimensions = filter.dimensions
            val otherCubeId = cubeMeasureKey.cubeId
            val linkedCubeMeasureIndex = cubeMeasureKey.measureIndex
            val linkedCube = linkedCubes.getCube(otherCubeId)
            val linkedCubeDimensions = linkedCube.dimensions
            // Positions of linked-cube dimensions whose names do not appear in the main cube.
            val dimensionsOnlyInLinkedCube =
                linkedCubeDimensions.filter { !mainCubeDimensions.contains(it.name) }.map { it.position }.toSet()
            val definedTargetOVDimNames = HashSet<String>()
            val undefinedTargetOVDimNames = HashSet<String>()

            (0 until unit.target.count).forEach {
                val dimName = mainCubeDimensions[it].name
                if (unit.target[it] >= 0) {
                    definedTargetOVDimNames.add(dimName)
                } else {
                    undefinedTargetOVDimNames.add(dimName)
                }
            }

            val factors = unit.factors
            if (factors is IOtherCubeFactorCollection) {
                factors.getOtherFactors(otherCubeId, linkedCubeMeasureIndex).forEach { factor ->
                    require(factor.data is OverrideOtherCubeData)
                    (0 until factor.data.count).forEach {
                        val dimName = linkedCubeDimensions[it].name
                        // -1 means the factor leaves this linked-cube dimension open. That is
                        // allowed only when the dimension also exists in the main cube and the
                        // target leaves it open there too.
                        if (factor.data[it] == -1) {
                            if(dimensionsOnlyInLinkedCube.contains(it)){
                                throw Res.getRuntimeException(
                                    Res.collectOtherFactorTaskException_3,
                                    unit,
                                    dimName,
                                )
                            }
                            if (definedTargetOVDimNames.contains(dimName)) {
                                throw Res.getRuntimeException(
                                    Res.collectOtherFactorTaskException_2,
                                    unit,
                                    dimName,
                                    linkedCubes.getCube(otherCubeId).name
                                )
                            }
                            if (!undefinedTargetOVDimNames.contains(dimName)) {
                                throw Res.getRuntimeException(
                                    Res.collectOtherFactorTaskException_1,
                                    linkedCubes.getCube(otherCubeId).name,
                                    dimName
                                )
                            }
                            // When the filter does not restrict this dimension, every main-cube
                            // member may be a target, so each one must also exist in the linked
                            // cube.
                            if (filter.getByName(dimName) == null) {
                                checkLinkedCubeMembers(
                                    linkedCube.name,
                                    dimName,
                                    mainCubeDimensions[dimName].members,
                                    linkedCubeDimensions[it].members
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Members are matched by name. All missing names are collected and reported together,
         * joined by commas.
         */
        fun checkLinkedCubeMembers(
            otherCubeName: String,
            dimensionName: String,
            mainCubeMembers: MemberCollection,
            linkedCubeMembers: MemberCollection
        ) {

            // 主模型与关联模型的共享维度，主模型有明细成员，关联模型无明细成员
            val notExist = ArrayList<String>()
            mainCubeMembers.forEach { mainMember ->
                if (!linkedCubeMembers.contains(mainMember.name))
                    notExist.add(mainMember.name)
            }
            if (notExist.isNotEmpty()) {
                throw Res.getRuntimeException(
                    Res.collectOtherFactorTaskException_4,
                    otherCubeName,
                    dimensionName,
                    notExist.joinToString(",")
                )
            }


        }
    }

}
