/*
 * Watches cell additions and updates and buffers, for each partition, the keys and main-measure
 * deltas that must be derived into that partition's DS cache partition. On the first buffered
 * change after a partition switch, it raises the partition's dsVersion once.
 * PartitionDSCacheCredibleSnapshot then compares this version against the cache partition's
 * version. onForcePartition submits everything buffered as one DSCacheIncrementEvent, swaps in
 * fresh buffers and clears the partition state. requireDS must run before tryAddIncrementKey so
 * that incrementState describes the current partition.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.common.undefined
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsIgnoreValue
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.partitions.EmptyPartitionItem
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext
import kd.bos.olapServer2.storages.PartitionCubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

class DynamicCalcAndStoredDataObserver(private val cubeWorkspace: CubeWorkspace,
                                       private val derivation: DSCacheDerivation,
                                       private val dataObserverContext: ICubeDataObserverContext) : ICubeDataObserver {
    private val cube: Cube = cubeWorkspace.metadata
    private val dimensionCount = cubeWorkspace.metadata.dimensions.count
    /**
     * changeKeys and values are parallel lists: entry i of values is the increment for key i. Both
     * are replaced rather than cleared after an emit, because the submitted event holds the old
     * lists.
     */
    private var changeKeys: MutableList<SimpleRowKey> = ArrayList()

    private var values: MutableList<IMeasureValues> = ArrayList()

    /**
     * -1 makes the next requireDS call re-read the partition's DS state. emitEvent resets it to
     * this value.
     */
    private var lastPartitionId = -1

    // 0: partition has no DS cache, 1: DS version not yet increased, 2: DS version increased
    private var incrementState = 0

    private val currentCubeWorkspace
        get() = dataObserverContext.currentCubeWorkspace as PartitionCubeWorkspace

    /**
     * The DS lookup is redone only when the context's partition id changes. State 2 therefore
     * survives later calls in the same partition, which keeps the version from being raised more
     * than once.
     */
    private fun requireDS(): Boolean {
        if (dataObserverContext.partitionId != lastPartitionId) {
            lastPartitionId = dataObserverContext.partitionId
            incrementState = if (cube.getDSCachePartition(currentCubeWorkspace.partitionItem) === EmptyPartitionItem)
                0 else 1
        }
        return incrementState != 0
    }

    private fun tryAddIncrementKey(key: IDimensionKeys, value: SingleMeasureValues) {
        // The key is copied into a new array sized to the cube's dimension count, so the buffered
        // key does not share the caller's array.
        val newKey = SimpleRowKey(cube, IntArray(dimensionCount))
        key.array.copyInto(newKey.array)
        changeKeys.add(newKey)
        values.add(value)

        // Only the first buffered key in a partition moves state 1 to 2 and raises dsVersion.
        // State 0 never gets here, because both callers check requireDS first.
        if (incrementState == 1) {
            currentCubeWorkspace.resourcePool.dsVersion++
            incrementState = 2
        }
    }

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {
        if (requireDS() && derivation.needDeriveToDS(key)) {
            val incrementValues = getMeasureValues(value) ?: return
            tryAddIncrementKey(key, incrementValues)
        }
    }

    /**
     * Only measure index 0 is kept, and only when its value is not ignoreValue; null means there
     * is nothing to derive. For example, indexes [2, 0] with values [5, 7] give
     * SingleMeasureValues(0, 7).
     */
    private fun getMeasureValues(value: IMeasureValues): SingleMeasureValues? {
        for (index in (0 until value.count)) {
            if (value.getMeasureIndex(index) == 0 && value.getMeasureValue(index) !== ignoreValue)
                return SingleMeasureValues(0, value.getMeasureValue(index))
        }
        return null
    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
        if (requireDS() && derivation.needDeriveToDS(key)) {
            val realValue = getMeasureValues(value) ?: return
            val originalValues = dataObserverContext.originalValues
            val incrementValues = SingleMeasureValues(realValue.firstMeasureIndex)
            val v = realValue.firstMeasureValue
            // The delta is new minus original. An undefined original yields the new value, and an
            // undefined new value yields the negated original. For example, 10→14 gives 4, and
            // 10→undefined gives -10. A null or default result becomes ignoreValue, so a zero
            // delta is dropped by the check below.
            incrementValues.mainMeasureValue =
                    v.let { d_v ->
                        originalValues.firstMeasureValue.let {
                            when {
                                it === undefined -> d_v
                                d_v === undefined -> DragonEngine.negate(it)
                                else -> DragonEngine.sub(d_v, it)
                            }
                        }
                    }.let {
                        if (DragonEngine.isNullOrDefaultValue(it))
                            ignoreValue else it
                    }

            //忽略零值
            if (incrementValues.allValuesIsIgnoreValue()) return
            tryAddIncrementKey(key, incrementValues)
        }
    }

    /**
     * The event carries the dsVersion at emit time and the cache partition of the current
     * partition. lastPartitionId is reset even when nothing was buffered.
     */
    private fun emitEvent() {
        if (changeKeys.isNotEmpty()) {
            val base = currentCubeWorkspace
            val newDSVersion = base.resourcePool.dsVersion
            val cachePartitionItem = cubeWorkspace.metadata.getDSCachePartition(base.partitionItem)
            cubeWorkspace.submitEvent(DSCacheIncrementEvent(
                    cachePartitionItem, newDSVersion,
                    changeKeys, values))
            changeKeys = ArrayList()
            values = ArrayList()
        }
        lastPartitionId = -1
    }

    override fun onForcePartition() {
        emitEvent()
    }

    /**
     * Flushing emits nothing; buffered changes leave only through onForcePartition.
     */
    override fun onFlush() {
    }

    override fun beforeUpdate() {
        super.beforeUpdate()
    }
}
