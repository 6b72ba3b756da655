/*
 * Scans every key produced by an override data collection for one computing unit and records each
 * key that passes a combined filter as a target in the workspace's shared target list. The filter
 * keeps keys matching the cube's valid-data filter and, when dynamic calculation is enabled, the
 * stored filter from an aggregate shield scan, and it drops keys inside the data lock filter. The
 * inner iterator pulls keys in batches of 512 through BatchLockedResourceIterator. Each key handed
 * on is a fresh SimpleRowKey, so a recorded target does not share the batch buffer.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.dynamicCalcEnabled
import kd.bos.olapServer2.computingEngine.AggShieldRuleFilterBuilder
import kd.bos.olapServer2.computingEngine.IComputingUnit
import kd.bos.olapServer2.computingEngine.OverrideDataCollection
import kd.bos.olapServer2.computingEngine.and
import kd.bos.olapServer2.computingEngine.not
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.storages.SimpleRowKey

class FullComputingTask(
    internal val computingWorkspace: ComputingWorkspace,
    unit: IComputingUnit,
    /**计算单元序号*/
    private val unitSequence: Int
) : ComputingTask() {
    private val overrideItr = OverrideDataCollection(
        computingWorkspace.cube,
        computingWorkspace.computingLevel.filter,
        computingWorkspace.computingLevel.includeDynamicMemberWhenNullFilter,
        unit
    )

    /**
     * Null when dynamic calculation is off; otherwise it is the stored filter found by scanning
     * this unit against the computing level filter.
     */
    private val _storedFilter =
        if (dynamicCalcEnabled) {
            AggShieldRuleFilterBuilder(computingWorkspace.cube).also {
                it.scanForFullComputing(unit, computingWorkspace.computingLevel.filter)
            }.storedFilter
        } else null
    private val _validFilter = computingWorkspace.cube.validDataRules.validFilter
    private val _dataLockFilter = computingWorkspace.ctx.dataLockFilter

    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        val source = FullKeyUnitPairIterator()

        val tempTargetSet = computingWorkspace.sharedResourceContainer.createTargetListWriter()

        // The stored filter is cloned on each run, so this run matches against its own instance.
        val validFilter = _validFilter.and(_storedFilter?.clone()).and(_dataLockFilter.not())

        val continueToken = CancellableToken.continueToken
        // A cancelled token ends the scan early, but the flush below still writes the targets
        // already added.
        while (source.next() && continueToken.canContinue()) {
            val targetKey = source.targetKey
            if (validFilter.match(targetKey)) {
                tempTargetSet.add(targetKey, unitSequence, source.targetKeyIndexAtMainCube, -1, null)
            }
        }
        tempTargetSet.flush()
    }

    private inner class FullKeyUnitPairIterator : IIterator {
        /**
         * The 512 preallocated row keys serve as the batch buffer, and the mapper copies each
         * current key into a new SimpleRowKey.
         */
        private val source = BatchLockedResourceIterator(
            overrideItr,
            Array(512) { SimpleRowKey(computingWorkspace.cube) }
        ) { sourceItem ->
            SimpleRowKey(
                computingWorkspace.cube,
                sourceItem.current.copyOf()
            )
        }

        override fun next() = source.next()

        val targetKey: IDimensionKeys
            get() = source.current

        //固定不参与计算
        val targetKeyIndexAtMainCube: Long
            get() = -2
    }
}
