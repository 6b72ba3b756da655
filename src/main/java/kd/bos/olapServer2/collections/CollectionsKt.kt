@file:JvmName("CollectionsKt")

package kd.bos.olapServer2.collections

/**
 * True when source and items share at least one element.
 */
fun <T> containsAny(source: Collection<T>, items: Collection<T>): Boolean {
    // The smaller side is walked and looked up in the larger one.
    return if (source.size <= items.size) source.any { items.contains(it) } else items.any { source.contains(it) }
}

@JvmName("containsAnyOf")
fun <T> Collection<T>.containsAny(items: Collection<T>): Boolean = containsAny(this, items)

/**
 * True when both lists hold the same objects, by reference, in the same order.
 */
fun <T> refEquals(x: List<T>, y: List<T>): Boolean {
    if (x === y) return true
    if (x.size != y.size) return false
    for (i in x.indices) {
        if (x[i] !== y[i]) return false
    }
    return true
}
