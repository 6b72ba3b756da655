package kd.bos.olapServer2.collections

/**
 * A bitmap that can also skip runs of empty words through its index scanner.
 */
interface IQueryBitmap : IImmutableBitmap {
    /**
     * 索引扫描器,用于快速跳过空值区间
     */
    val indexScanner: IIndexScanner

    /**
     * 判断从start(64位值的索引)开始,之后的值是否全部为0
     */
    fun afterValueIsZero(start: Long): Boolean
}
