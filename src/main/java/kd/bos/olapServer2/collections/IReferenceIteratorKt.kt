@file:JvmName("IReferenceIteratorKt")

package kd.bos.olapServer2.collections

/**
 * Walks the list by index without copying it.
 */
fun <T> List<T>.toReferenceIterator(): IReferenceIterator<T> {
    val list = this
    return object : IReferenceIterator<T> {
        private var _index = -1

        override val current: T
            get() = list[_index]

        override operator fun next(): Boolean {
            if (_index + 1 >= list.size) return false
            _index++
            return true
        }
    }
}

fun <T> Array<T>.toReferenceIterator(): IReferenceIterator<T> = asList().toReferenceIterator()

/**
 * Lazy: each next of the result advances this iterator until predicate accepts an element.
 * current is this iterator's own current.
 */
fun <T> IReferenceIterator<T>.filter(predicate: (T) -> Boolean): IReferenceIterator<T> {
    val source = this
    return object : IReferenceIterator<T> {
        override val current: T
            get() = source.current

        override operator fun next(): Boolean {
            while (source.next()) {
                if (predicate(source.current)) return true
            }
            return false
        }
    }
}

/**
 * Lazy: transform runs once per element, on next, and its result is kept as current.
 */
fun <T, R> IReferenceIterator<T>.map(transform: (T) -> R): IReferenceIterator<R> {
    val source = this
    return object : IReferenceIterator<R> {
        private var _current: R? = null

        @Suppress("UNCHECKED_CAST")
        override val current: R
            get() = _current as R

        override operator fun next(): Boolean {
            val canContinue = source.next()
            _current = if (canContinue) transform(source.current) else null
            return canContinue
        }
    }
}
