/*
 * Rejects every key without reading it; one shared instance serves all callers.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 任意维度键都不满足的过滤器。
 */
object AlwaysFalseDimensionKeysFilter : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = false
}
