package kd.bos.olapServer2.collections

/**
 * The Long-key version of IMutableDictionaryObserver, so keys reach the callbacks without boxing.
 */
interface IMutableDictionaryObserverLong<TValue> {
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
    fun onAdded(addIndex:Long,key:Long,value:TValue)

    /**
     * 更新完成
     * @param updateIndex 更新索引
     * @param key 更新的键
     * @param value 更新的值
     */
    fun onUpdated(updateIndex:Long,key:Long,value:TValue)
}
