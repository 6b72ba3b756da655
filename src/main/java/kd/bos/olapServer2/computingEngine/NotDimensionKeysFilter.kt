/*
 * Inverts another filter's result for every key and caches nothing.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 取反过滤器：源过滤器不满足时满足。
 */
internal class NotDimensionKeysFilter(private val source: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = !source.match(key)
}
