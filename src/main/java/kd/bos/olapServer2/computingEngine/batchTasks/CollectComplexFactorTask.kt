/*
 * Feeds its parent collect task by wrapping each row iterator in a TargetComplexIterator. The
 * wrapper gets a fresh dependency mapper, a target-key function from a builder tied to the cube
 * and the computing level's filter, and a factor result writer opened lazily.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.ComputingTargetKeyBuilder
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

internal class CollectComplexFactorTask constructor(computingWorkspace: ComputingWorkspace,
                                                    units: UnitDependencyMapperContainer.UnitContainer)
    :CollectFactorTask(computingWorkspace, units, false) {

    private val targetBuilder =
        ComputingTargetKeyBuilder(computingWorkspace.cube, computingWorkspace.computingLevel.filter)

    /**
     * Each call makes its own mapper and WorkerBuilder, while targetBuilder is shared across
     * calls. The writer is created from the shared resource container only if the iterator reads
     * the lazy value.
     */
    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, *>>): IKeyUnitPairIterator {

        val dependencies = units.createMapper()
        return TargetComplexIterator(
                dependencies,
                rowsItr,
                targetBuilder.WorkerBuilder()::buildTargetKey,
                lazy { computingWorkspace.sharedResourceContainer.createFactorResultListWriter() }
        )

    }
}
