package kd.bos.olapServer2.collections

/**
 * Change callbacks: beforeUpdate precedes an update, while onAdded and onUpdated report the
 * finished change together with its index.
 */
interface IMutableDictionaryObserver<TKey,TValue> {
    /**
     * 更新前
     * @param updateIndex 更新索引
     */
    fun beforeUpdate(updateIndex:Long)

    /**
     * 添加完成
     * @param addIndex 添加索引
     * @param key 添加的键
     * @param value 添加的值
     */
    fun onAdded(addIndex:Long,key:TKey,value:TValue)

    /**
     * 更新完成
     * @param updateIndex 更新索引
     * @param key 更新的键
     * @param value 更新的值
     */
    fun onUpdated(updateIndex:Long,key:TKey,value:TValue)
}
