/*
 * Long-keyed counterpart of IMutableIndexMap with the same getOrAdd and add signatures.
 */
package kd.bos.olapServer2.collections

interface IMutableIndexMapLong : IImmutableIndexMapLong {
    /**
     * 添加成员到索引列表末尾,如果已经存在则忽略添加,并返回其所在索引位置
     */
    fun getOrAdd(key: Long, strategy: IGetOrAddStrategy?): Long

    fun add(key: Long): Long
}
