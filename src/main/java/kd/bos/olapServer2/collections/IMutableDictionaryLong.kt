package kd.bos.olapServer2.collections

/**
 * A mutable dictionary keyed by Long. strategy and dataObserver are nullable, and the shorthand
 * extensions pass null for both.
 */
interface IMutableDictionaryLong<TElement> : IImmutableDictionaryLong<TElement> {
    /**
     * 添加或更新一个值
     * @param key 键
     * @param value 值参数
     * @param strategy 添加更新策略
     * @param dataObserver 数据变化观察者
     */
    fun addOrUpdate(key:Long,value:TElement,strategy:IAddOrUpdateStrategy<TElement>?,
                    dataObserver: IMutableDictionaryObserverLong<TElement>?):Long
}
