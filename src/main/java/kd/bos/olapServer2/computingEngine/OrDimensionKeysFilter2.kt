/*
 * Joins exactly two filters with a short-circuit OR, so y is never asked about keys that x
 * accepts.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 任一过滤器满足时满足，左侧满足时不再判断右侧。
 */
internal class OrDimensionKeysFilter2(private val x: IDimensionKeysFilter, private val y: IDimensionKeysFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = x.match(key) || y.match(key)
}
