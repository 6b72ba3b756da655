/*
 * Checks computing units one at a time against the ones already accepted, so that no two units
 * write overlapping cells and no unit writes cells that another accepted unit reads. check narrows
 * each target by the optional filter and tests it against stored targets and factors. It then
 * tests each factor against the unit's own target and against the stored targets. Factors are
 * stored with their unit's index in _units, and the target is appended last. Conflicts either
 * throw or return false, depending on catchError.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.Res.getRuntimeException

//计算单元的各种校验
class ComputingUnitValidator(private val filter: DimensionFilterCollection? = null, private val catchError: Boolean = false) {
    /**
     * Accepted factor scopes, each paired with the index in _units of the unit that reads them.
     */
    internal val _factorFilter: MutableList<Pair<IDimensionFilterCollection, Int>> = ArrayList()
    private val _targetFilter: MutableList<IDimensionFilterCollection> = ArrayList()
    internal val _units: MutableList<IComputingUnit> = ArrayList()


    fun clear() {
        _factorFilter.clear()
        _targetFilter.clear()
        _units.clear()
    }


    /**
     * The unit is added before any test, so _units.size - 1 is its index when its factors are
     * recorded.
     */
    fun check(unit: IComputingUnit): Boolean {
        _units.add(unit)
        var target = unit.target
        // A null or empty filter leaves the target unchanged; otherwise only the part inside the
        // filter is checked and stored.
        var curRealTarget = if(filter == null || filter.isEmpty()) target else filter and target
        if (!checkTargetFilter(curRealTarget, unit)) return false
        if (!checkFactorFilter(curRealTarget, unit)) return false
        for (fac in unit.factors) {
            var data = fac.data
            if (!checkSelfTargetAndFactorFilter(curRealTarget, data, target, unit)) return false
            if (!checkOtherTargetAndSelfFactorFilter(data, unit)) return false
            _factorFilter.add(Pair(data, _units.size - 1))
        }
        _targetFilter.add(curRealTarget)
        return true
    }

    /**
     * Rejects a factor that overlaps an earlier target, meaning this unit would read cells that
     * another unit writes.
     */
    private fun checkOtherTargetAndSelfFactorFilter(
        data: OverrideData,
        unit: IComputingUnit
    ): Boolean {
        for (i in 0 until _targetFilter.size) {
            var addedTarget = _targetFilter[i]
            var scope = addedTarget and data
            if (!scope.isEmptyScope()) {
                return dealReturn { Res.unitDependencyMapperContainerException_1.getRuntimeException(_units[i], unit, data) }
            }
        }
        return true
    }

    /**
     * A factor that overlaps the unit's own target passes only when it equals that target and the
     * unit is an ExpressionComputingUnit.
     */
    private fun checkSelfTargetAndFactorFilter(
        curRealTarget: IDimensionFilterCollection,
        data: OverrideData,
        target: OverrideData,
        unit: IComputingUnit
    ): Boolean {
        var scope = curRealTarget and data
        if (!scope.isEmptyScope()) {
            if (data != target) {
                return dealReturn { Res.unitDependencyMapperContainerException_4.getRuntimeException(unit, data) }
            } else if (unit !is ExpressionComputingUnit) {
                return dealReturn { Res.unitDependencyMapperContainerException_5.getRuntimeException(unit) }
            }
        }
        return true
    }

    /**
     * Rejects a target that overlaps an earlier unit's factor, so no unit writes cells that an
     * accepted unit reads.
     */
    private fun checkFactorFilter(
        curRealTarget: IDimensionFilterCollection,
        unit: IComputingUnit
    ): Boolean {
        for (i in 0 until _factorFilter.size) {
            var addedFactor = _factorFilter[i].first
            var scope = addedFactor and curRealTarget
            if (!scope.isEmptyScope()) {
                return dealReturn {
                    Res.unitDependencyMapperContainerException_1.getRuntimeException(
                        unit,
                        _units[_factorFilter[i].second],
                        addedFactor
                    )
                }
            }
        }
        return true
    }

    /**
     * The lambda means the exception is only built when it is thrown.
     */
    private fun dealReturn(createError: () -> Exception): Boolean {
        if (catchError) {
            return false
        }
        throw createError()
    }

    private fun checkTargetFilter(
        curRealTarget: IDimensionFilterCollection,
        unit: IComputingUnit
    ): Boolean {
        var overrideGroup = unit.target.createOverrideDimensionGroup()
        for (i in 0 until _targetFilter.size) {
            var addedTarget = _targetFilter[i]
            var scope = addedTarget and curRealTarget
            if (!fastIsEmptyScope(scope, overrideGroup)) {
                return dealReturn {
                    Res.unitDependencyMapperContainerException_2.getRuntimeException(
                        unit,
                        _units[i]
                    )
                }
            }
        }
        return true
    }
    
    /**
     * If any override dimension's filter in the scope has no members, the intersection is empty
     * and the full isEmptyScope test is skipped.
     */
    private fun fastIsEmptyScope(scope: IDimensionFilterCollection, overrideGroup: OverrideDimensionGroup): Boolean {
        if (scope is DimensionFilterCollection) {
            for (i in overrideGroup.overrideDimensionIndexes) {
                var f = scope.getByDimensionPosition(i)
                if (f != null && f.members.isEmpty()) {//某个覆盖维度成员为空, 则交集为空
                    return true
                }
            }
        }
        return scope.isEmptyScope()
    }
}
