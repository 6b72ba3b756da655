/*
 * Predicate on a row's dimension keys; the Not and Or filters here wrap instances of it.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 维度键过滤器：判断一行的维度键是否满足条件。
 */
fun interface IDimensionKeysFilter {
    fun match(key: IDimensionKeys): Boolean
}
