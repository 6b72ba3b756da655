/*
 * Applies a DSCacheIncrementEvent to its cache partition as a cube task. canRun admits the task
 * only when the partition's stored ds version is exactly one below the event's version, so
 * increments apply one after another in version order. run passes each changed key through the
 * ds-cache derivation's aggregation mapper. For every mapping the iterator yields, it sets the
 * operator on IncrementStrategy and writes the key's value. After the writer is forced and closed,
 * the builder is returned and the partition's version is raised to the event's version.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.asyncTasks.CubeTask
import kd.bos.olapServer2.asyncTasks.TaskType
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.AggOperators
import kd.bos.olapServer2.computingEngine.multiDimensionAgg.MultiDimensionAggMapper
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.InputRowWriterOption
import kd.bos.olapServer2.storages.SimpleRowKey

class DSCacheIncrementTask(private val cubeWorkspace: CubeWorkspace,private val event: DSCacheIncrementEvent):
    CubeTask(event.cachePartitionItem.id, TaskType.DSCacheIncrement,event.cachePartitionItem.key) {

    /**
     * Set by cancel and polled inside the write loop of run; volatile so that a cancel from
     * another thread becomes visible to that loop.
     */
    @Volatile
    private var _isCancel = false
    override val isCancel: Boolean
        get() = _isCancel

    override fun cancel() {
        _isCancel = true
    }

    /**
     * A partition with no workspace yet counts as version 0, so its first event must carry version
     * 1. Example: stored version 4 lets the event with version 5 run, while an event with version
     * 6 waits.
     */
    override fun canRun(): Boolean {
        val curWorkspace = cubeWorkspace.partitionWorkspaces.tryGet(event.cachePartitionItem.id)
        val curCacheDSVersion = curWorkspace?.resourcePool?.dsVersion ?: 0L
        return curCacheDSVersion == event.newDSVersion - 1L
    }

    override fun run()  {

        val dsDerivation = cubeWorkspace.metadata.dsCacheDerivation

        // Keys and values are matched by position, so the two lists must have the same length.
        require(event.changeKeys.size == event.values.size)

        // The builder is borrowed from the derivation and handed back after the writer block.
        val builder = dsDerivation.borrowBuilder()
        val strategy = IncrementStrategy()

        cubeWorkspace.createWriter(strategy, option = InputRowWriterOption.cachePartition).use {
            writer ->

            for (i in 0 until this.event.changeKeys.size) {
                val key = this.event.changeKeys[i]
                // A key that maps to no target is skipped and writes nothing.
                val targetItr = tryGetTargetIterator(builder, key)
                if (targetItr == null)
                    continue

                // do-while because tryGetTargetIterator has already moved the iterator onto its
                // first item; each item yields one write.
                do  {
                    // A cancel returns at once, before the force, before the builder is returned
                    // and without raising dsVersion.
                    if (_isCancel)
                        return

                    // The strategy reads this operator inside the addOrUpdate callbacks, so it has
                    // to be set before each write.
                    strategy.operator = targetItr.operator

                    writer.addOrUpdate(key, this.event.values[i])

                } while (targetItr.next())
            }
            // Flushes the writes before the version is raised below.
            writer.force()
        }
        dsDerivation.returnBuilder(builder)
        val curCubeWorkspace = cubeWorkspace.partitionWorkspaces.getOrCreate(event.cachePartitionItem.id)
        // Because canRun required version == newDSVersion - 1, the increment should land exactly
        // on the event version, and the require checks that it does.
        curCubeWorkspace.resourcePool.dsVersion++
        require(curCubeWorkspace.resourcePool.dsVersion == event.newDSVersion)
    }

    /**
     * Returns the iterator already placed on its first item, or null when the key has no mapping.
     */
    private fun tryGetTargetIterator(builder: MultiDimensionAggMapper.IMapRowIteratorBuilder, key: SimpleRowKey): MultiDimensionAggMapper.IMapRowIterator? {
        val itr = builder.createIterator(key)
        if (itr.next()) {
            return itr
        }
        return null
    }

    /**
     * Decides what is stored for one key: addedValue when the row is new, modifiedValue when it
     * exists. Both accept only values that hold a single measure.
     */
    private inner class IncrementStrategy : IAddOrUpdateStrategy<IMeasureValues> {

        var operator = AggOperators.PLUS

        override fun addedValue(index: Long, newValue: IMeasureValues): IMeasureValues {
            require(newValue.count == 1)

            // For a new row, PLUS stores the incoming value unchanged, and any other operator
            // stores its negation. Example: a new 5 under SUBTRACT is stored as -5.
            if (this.operator === AggOperators.PLUS) {
                return newValue
            } else {
                return createAddedSingleMeasureValues(newValue)
            }
        }

        private fun createAddedSingleMeasureValues(newValue: IMeasureValues): SingleMeasureValues {

            // The result carries a single measure at the incoming value's first measure index.
            val incrementValues = SingleMeasureValues(newValue.firstMeasureIndex)

            val newMeasure = newValue.firstMeasureValue
            // An undefined incoming measure becomes ignoreValue instead of being negated.
            val result = if (newMeasure === undefined) ignoreValue else DragonEngine.negate(newMeasure)
            incrementValues.mainMeasureValue = result
            return incrementValues
        }

        override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
            require(newValue.count == 1)

            return createModifiedSingleMeasureValues(originalValue, newValue)
        }

        private fun createModifiedSingleMeasureValues(current: IMeasureValues, newValue: IMeasureValues): SingleMeasureValues {

            val incrementValues = SingleMeasureValues(newValue.firstMeasureIndex)
            val newMeasure = newValue.firstMeasureValue
            // An undefined incoming measure yields ignoreValue and leaves the current value out of
            // the calculation.
            val mainValue = if (newMeasure === undefined) {
                ignoreValue
            } else {
                val currentValue = current.getMeasureValue(newValue.firstMeasureIndex)
                // With no current value, the result is the new value for PLUS or its negation for
                // SUBTRACT. Any other operator throws.
                if (currentValue === undefined) {
                    when (this.operator) {
                        AggOperators.PLUS -> newMeasure
                        AggOperators.SUBTRACT -> DragonEngine.negate(newMeasure)
                        else -> throw RuntimeException()
                    }
                } else {
                    // Combines the current value with the new one. Example: current 10 and new 3
                    // give 13 under PLUS or 7 under SUBTRACT. Any other operator throws.
                    when (this.operator) {
                        AggOperators.PLUS -> DragonEngine.add(currentValue, newMeasure)
                        AggOperators.SUBTRACT -> DragonEngine.sub(currentValue, newMeasure)
                        else -> throw RuntimeException()
                    }
                }
            }

            incrementValues.mainMeasureValue = mainValue
            return incrementValues
        }

    }
}
