/*
 * Key-value entry that also keeps a mutable source row index.
 */
package kd.bos.olapServer2.computingEngine

/**
 * 额外保存原始行号的键值对
 */
class MutableKeyValueEntryWithRowIndex<K, V>(key:K , value:V, rowIdx: Long):MutableKeyValueEntry<K, V>(key, value) {

    var rowIdx: Long = 0

    init {
        this.rowIdx = rowIdx
    }
}
