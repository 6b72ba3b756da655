/*
 * Pairs every source cell with each computing unit that depends on its row key, producing one
 * target key per unit. Each key is an OverrideKey built from the cube, the cell's row key and the
 * unit's target. Source entries expand into units, and each unit step yields exactly one target.
 * Calling next on the target iterator therefore drives the whole chain, and all accessors reflect
 * the same position.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideKey
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.storages.SimpleRowKey

class TargetSimpleIterator(cube: Cube, private val mapper: UnitDependencyMapperContainer.Mapper, source: IReferenceIterator<out KeyValueEntry<SimpleRowKey, *>>)
    : IKeyUnitPairIterator {
    /**
     * Unchecked cast, so values can be read as Any?; no runtime check is made because of erasure.
     */
    private val source = source as IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>

    private val _unitsItr : IReferenceIterator<FactorUnit>
    private val _targetItr : IReferenceIterator<OverrideKey>

    init {
        _unitsItr = this.source
                .flat { mapper.getDependencyComputingUnits(it.current.key) }

        // Local reference captured by the anonymous target iterator below.
        val unitsItr = _unitsItr
        _targetItr = object : IReferenceIterator<OverrideKey> {

            // Null before the first next and after exhaustion, when reading current fails on the
            // non-null assertion.
            private var _current: OverrideKey? = null

            override val current: OverrideKey
                get() = _current!!

            override fun next(): Boolean {
                val canContinue = unitsItr.next()

                _current = if (canContinue) {
                    val it = unitsItr.current
                    // getBaseRowKey returns the key of the source entry that owns this unit, so
                    // the target combines that row with the unit's target override.
                    OverrideKey(cube, getBaseRowKey(), it.unit.target)
                } else {
                    null
                }

                return canContinue
            }
        }
    }

    private fun getBaseRowKey(): IDimensionKeys {
        return source.current.key
    }

    override val factorUnit: FactorUnit
        get() = _unitsItr.current

    override val targetKey: IDimensionKeys
        get() = _targetItr.current

    override val value: Any?
        get() = source.current.value

    override val targetKeyIndexAtMainCube: Long
        get() = -2L

    override val writeNullToCube: Boolean
        get() = false

    override fun next(): Boolean {
        return _targetItr.next()
    }
}
