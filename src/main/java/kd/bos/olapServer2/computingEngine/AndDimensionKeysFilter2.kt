/*
 * Combines exactly two filters; x is tested first, so putting the more selective filter in x saves
 * calls to y.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 两个过滤器同时满足时满足，左侧不满足时不再判断右侧。
 */
internal class AndDimensionKeysFilter2(private val x: IDimensionKeysFilter, private val y: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = x.match(key) && y.match(key)
}
