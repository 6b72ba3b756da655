package kd.bos.olapServer2.collections

/**
 * Scans runs of empty and non-empty values by Long index. The one-argument getNextValidCount
 * passes Long.MAX_VALUE as its count argument.
 */
interface IIndexScanner {
    /**
     * 判断这个索引对应值是否为空
     */
    fun isEmptyValue(index: Long): Boolean

    /**
     * 获取连续的空值数量,直到遇到第一个非空值为止
     * @param index 索引
     * @param maxEmptyCount 最大获取数量
     * @return 空值数量
     */
    fun getNextEmptyCount(index: Long, maxEmptyCount: Long): Long

    /**
     * 获取连续的非空值数量,直到遇到第一个空值为止,不限制最大数量
     * @param index 索引
     * @return 非空值数量
     */
    fun getNextValidCount(index: Long): Long = getNextValidCount(index, Long.MAX_VALUE)

    /**
     * 获取连续的非空值数量,直到遇到第一个空值为止
     * @param index 索引
     * @param minValidCount 最小获取数量
     * @return 非空值数量
     */
    fun getNextValidCount(index: Long, minValidCount: Long): Long
}
