/*
 * Because _index always rests on the next non-null slot or on array.size, hasNext is a plain bound
 * check. foreachNotNull does the same walk inline, without allocating an iterator.
 */
package kd.bos.olapServer2.common

/**
 * Iterates the non-null items of an array in index order, skipping the null slots.
 */
class NotNullIterator<T>(private val array: Array<out T?>) : Iterator<T> {
    private var _index = moveTo(0)

    /**
     * Returns array.size when no non-null slot remains at or after start, e.g. [null, null] gives
     * 2 at once.
     */
    private fun moveTo(start: Int): Int {
        var i = start
        while (i < array.size && array[i] == null) i++
        return i
    }

    override fun hasNext(): Boolean = _index < array.size

    override fun next(): T {
        if (_index >= array.size) throw NoSuchElementException()
        @Suppress("UNCHECKED_CAST")
        val item = array[_index] as T
        _index = moveTo(_index + 1)
        return item
    }

    companion object {
        inline fun <T> foreachNotNull(array: Array<out T?>, action: (T) -> Unit) {
            for (item in array) {
                if (item != null) action(item)
            }
        }
    }
}
