/*
 * Wraps a query reader so that only its first top rows are produced. With order-by items it sorts
 * through MeasureOrderByQueryReader; otherwise it limits next() calls on the source. Either way
 * the wrapper takes ownership of the source reader, which is closed if building the wrapper
 * throws.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.dataSources.OrderByItem
import kd.bos.olapServer2.selects.IQueryReader

/**
 * 对查询结果取TOP X，如果不指定OrderBy的元素，
 * 那么直接返回原始侧的结果集的前面top条，如果指定了OrderBy，
 * 则会在内部根据OrderBy进行排序取top
 *
 * 指定orderBy则按照orderBy排序排列，没有指定则按照原始的数据行地址小的优先
 *
 * @param top 取top行，此行数要大于0，或者为0（表示无TOP设置）
 * @param orderBy 结果集orderby的字段序列
 * @return 返回取top后的结果集，注意：要使用use()或者close()接口释放本结果集
 */
fun IQueryReader.top(top: Long, orderBy: List<OrderByItem>): IQueryReader {
    return try {
        when (orderBy.any()) {
            true -> MeasureOrderByQueryReader(this, top, orderBy)
            else -> topQueryReader(top)
        }
    } catch (ex: Exception) {
        // The caller never receives a reader to close on this path, so the source must be released
        // here before rethrowing.
        close()
        throw ex
    }
}

/**
 * 对查询结果取TOP X，
 * 直接返回原始侧的结果集的前面top条
 *
 * @param top 取top行，此行数要大于0，或者为0（表示无TOP设置）
 * @return 返回取top后的结果集，注意：要使用use()或者close()接口释放本结果集
 */
private fun IQueryReader.topQueryReader(top: Long): IQueryReader =
    if (top != 0L) {
        // This is reached only for a non-zero top, so negative values throw here. A top of zero
        // skips the wrapper and returns this reader itself.
        require(top > 0) { "top value must equals or more than zero" }
        var remaining = top
        // The countdown is checked first, so the source's next() is never called once top rows are
        // done. With top 2, the third call returns false without reading.
        val proxyNext = { remaining-- > 0L && next() }
        QueryNextProxyReader(this, IIterator(proxyNext))
    } else
        this
