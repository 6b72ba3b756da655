/*
 * Callbacks fired when cube data changes; only beforeUpdate has an empty default, so implementers
 * must supply the other four.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataEntities.IMeasureValues

//cube数据发生变化时通知
interface ICubeDataObserver {
    //数据更新之前
    fun beforeUpdate() {}
    //有数据插入之后
    fun onAdded(key: IDimensionKeys, value: IMeasureValues)
    //有数据更新之后
    fun onUpdated(key: IDimensionKeys, value: IMeasureValues)
    fun onForcePartition()
    //每次flush之后
    fun onFlush()
}
