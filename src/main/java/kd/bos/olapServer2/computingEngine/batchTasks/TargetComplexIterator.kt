/*
 * Turns a stream of source cells into (factor unit, target key) pairs for factors that require
 * broadcast. For each source row, the dependent computing units are looked up. Units that do not
 * broadcast are dropped, and the row is recorded once in a lazily created factor-result writer.
 * Each remaining unit is expanded into target keys by targetBuilder. The accessors read the
 * current position of the nested source, unit and target iterators, so they are meaningful only
 * after next has returned true.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.FactorUnit
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.OverrideData
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.ConcurrentMutableList
import kd.bos.olapServer2.storages.tempStorages.MutableListFactorResult

import kotlin.Lazy

class TargetComplexIterator(
    private val mapper: UnitDependencyMapperContainer.Mapper,
    source: IReferenceIterator<out KeyValueEntry<SimpleRowKey, *>>,
    private val targetBuilder: (baseRowKey: IDimensionKeys, targetOverrideData: OverrideData, factorOverrideData: OverrideData) -> IReferenceIterator<IDimensionKeys>,
    private val factorResultWriter: Lazy<ConcurrentMutableList<MutableListFactorResult, KeyValueEntry<IDimensionKeys, Any?>>.Writer>
)
    : IKeyUnitPairIterator
{
    // Unchecked cast, so the value type can be read as Any?; generics are erased, so nothing is
    // checked at runtime.
    private val source = source as IReferenceIterator<KeyValueEntry<SimpleRowKey, Any?>>

    private val _unitsItr: IReferenceIterator<FactorUnit>
    private val _targetItr: IReferenceIterator<IDimensionKeys>

    init {
        _unitsItr = source.flat {
            // Declared inside the lambda, so each source entry starts with a fresh flag. Example:
            // an entry whose units are [A non-broadcast, B non-broadcast, C broadcast] is written
            // once, and only C is yielded.
            var hasStoredDisableBroadcastFactor = false
            val filterSource = mapper.getDependencyComputingUnits(it.current.key).let {
                object : IReferenceIterator<Any?> {
                    override val current: Any?
                        get() = it.current

                    // Only units that require broadcast are passed on; for the others the
                    // current source entry is written once to the factor result.
                    override fun next(): Boolean {
                        while (it.next()) {
                            val factorUnit = it.current
                            if (factorUnit.factor.requiresBroadcast) {
                                return true
                            } else {
                                if(!hasStoredDisableBroadcastFactor) {
                                    // Writes the outer source entry, key and value, that owns
                                    // these units. Touching value here creates the writer on first
                                    // use.
                                    factorResultWriter.value.add(this@TargetComplexIterator.source.current)
                                    hasStoredDisableBroadcastFactor = true
                                }
                            }
                        }

                        // Returning false ends this entry's units, so iteration moves on to the
                        // next source entry.
                        return false
                    }

                }
            }

            filterSource as IReferenceIterator<FactorUnit>
        }

        _targetItr = _unitsItr.flat {
            val currentFactorUnit = it.current
            // The base row key is read from source.current, which at this point is still the entry
            // that produced this unit.
            targetBuilder(getBaseRowKey(), currentFactorUnit.unit.target, currentFactorUnit.factor.data)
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

    // Each call advances the target iterator, which pulls new units and source entries as the
    // previous ones run out.
    override fun next(): Boolean {
        val hasNext = _targetItr.next()
        // Flushes only if some non-broadcast unit actually created the writer; otherwise the Lazy
        // stays uninitialized and no writer is ever built.
        if(!hasNext && factorResultWriter.isInitialized()) {
            factorResultWriter.value.flush()
        }

        return hasNext
    }

}
