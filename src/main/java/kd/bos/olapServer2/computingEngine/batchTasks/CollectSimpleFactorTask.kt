/*
 * Specializes CollectFactorTask for units whose target and factors override one shared dimension.
 * Each source row iterator is wrapped in a TargetSimpleIterator that pairs the cube with a new
 * mapper from the unit container, and target keys are derived from that.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.computingEngine.UnitDependencyMapperContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * 收集简单计算单元（目标与因子只覆盖同一个维度）的因子：每个因子行只替换该维度即得到目标键。
 */
internal class CollectSimpleFactorTask(computingWorkspace: ComputingWorkspace,
                                       units: UnitDependencyMapperContainer.UnitContainer)
    : CollectFactorTask(computingWorkspace, units, true) {

    override fun createSourceCore(rowsItr: IReferenceIterator<KeyValueEntry<SimpleRowKey, *>>): IKeyUnitPairIterator {
        // Every source gets its own mapper, because a mapper reuses its result buffer.
        return TargetSimpleIterator(computingWorkspace.cube, units.createMapper(), rowsItr)
    }
}
