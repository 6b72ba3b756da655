package kd.bos.olapServer2.collections

/**
 * Passed to addOrUpdate. allowAdd (from IGetOrAddStrategy) decides whether a missing key may be
 * added, addedValue gives the value stored for a new key and modifiedValue the value stored over
 * an existing one.
 */
interface IAddOrUpdateStrategy<TElement> : IGetOrAddStrategy {
    /**
     * 添加新值时,获取实际要保存的值
     * @param index 新值所在索引
     * @param newValue 新值
     */
    fun addedValue(index: Long, newValue: TElement): TElement = newValue

    /**
     * 更新已有值时,获取实际要保存的值
     * @param index 值所在索引
     * @param originalValue 原值
     * @param newValue 新值
     */
    fun modifiedValue(index: Long, originalValue: TElement, newValue: TElement): TElement
}
