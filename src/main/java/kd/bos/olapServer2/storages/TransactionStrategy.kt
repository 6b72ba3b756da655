/*
 * Wraps a LoadOriginalValuesStrategy for transactional add-or-update. allowAdd and adds pass
 * straight through, while each modification is computed by the base strategy and then checked
 * against the current workspace's tidMap.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableMapLong2Long
import kd.bos.olapServer2.dataEntities.IMeasureValues
import kd.bos.olapServer2.dataEntities.allValuesIsIgnoreValue

/**
 * 事务更新的值策略
 * @param baseStrategy 基础策略
 * @param observerContext 跟上下文
 * 自动还原被更新的值
 */
class TransactionStrategy(private val baseStrategy: LoadOriginalValuesStrategy,
                          private val observerContext: ICubeDataObserverContext) : IAddOrUpdateStrategy<IMeasureValues> {
    override fun allowAdd(): Boolean {
        return baseStrategy.allowAdd()
    }

    /**
     * 计算添加的值
     * @param index 添加的值的索引
     * @param newValue 新添加的值
     * @return 返回添加的值
     */
    override fun addedValue(index: Long, newValue: IMeasureValues): IMeasureValues {
        return baseStrategy.addedValue(index, newValue)
    }

    val originalValues: IMeasureValues
        get() = baseStrategy.originalValues

    private val tidMap: IMutableMapLong2Long
        get() {
            // The map is looked up on every access, so it follows the context's current workspace.
            // A null workspace throws a NullPointerException.
            val currentCubeWorkspace = this.observerContext.currentCubeWorkspace
            return currentCubeWorkspace!!.tidMap
        }

    /**
     * 计算修改的值
     * @param index 修改的值的索引
     * @param originalValue 原来的值
     * @param newValue 新的值
     * @return 返回修改后的新的值
     */
    override fun modifiedValue(index: Long, originalValue: IMeasureValues, newValue: IMeasureValues): IMeasureValues {
        val result = baseStrategy.modifiedValue(index, originalValue, newValue)
        // When the index has a tidMap value other than -1 and the merged result ignores every
        // measure, the base strategy's originalValues are returned in place of the result.
        if (tidMap.get(index) != -1L && result.allValuesIsIgnoreValue())
            return this.originalValues
        return result
    }
}
