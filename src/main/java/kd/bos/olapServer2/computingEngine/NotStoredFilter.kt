/*
 * Inverts a StoredFilter's match, accepting only keys that filter rejects.
 */
package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * StoredFilter 的取反：源过滤器认为是存储的键时不满足。
 */
class NotStoredFilter(private val source: StoredFilter) : IDimensionKeysFilter {
    override fun match(key: IDimensionKeys): Boolean = !source.match(key)
}
