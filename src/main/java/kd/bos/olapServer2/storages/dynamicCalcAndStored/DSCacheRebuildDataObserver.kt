/*
 * Before each update, saves the row's original values into a CubeOriginValueCollection under the
 * context's partition id and row index, so a later rebuild can read the values as they were before
 * the update. The add, update, force and flush callbacks do nothing.
 */
package kd.bos.olapServer2.storages.dynamicCalcAndStored

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.storages.ICubeDataObserver
import kd.bos.olapServer2.storages.ICubeDataObserverContext

class DSCacheRebuildDataObserver
    (private val ctx: ICubeDataObserverContext, private val oldValueMaps: CubeOriginValueCollection): ICubeDataObserver
{
    override fun beforeUpdate() {
        oldValueMaps.setOrigin(ctx.partitionId, ctx.index, ctx.originalValues)
    }

    override fun onAdded(key: IDimensionKeys, value: IMeasureValues) {

    }

    override fun onUpdated(key: IDimensionKeys, value: IMeasureValues) {
    }

    override fun onForcePartition() {
    }

    override fun onFlush() {

    }
}
