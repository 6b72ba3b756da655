/*
 * Extension helpers that build lazy, pull-based adapters over the project's iterator interfaces:
 * mapping, filtering, flattening and a draining forEach. Each adapter advances its source only
 * inside its own next(), so the adapter and its source share one position. Advancing the source
 * separately skips items for the adapter. Mapped values are computed once per successful next()
 * and cached, while the filters expose the source's current value directly.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.ILongIterator
import kd.bos.olapServer2.collections.IReferenceIterator

/**
 * The transform runs with the source iterator itself as receiver, so it can read whatever the
 * source exposes. Reading current before the first successful next() or after exhaustion throws a
 * NullPointerException.
 */
inline fun <R, reified S : IIterator> S.mapSource(crossinline transform: S.() -> R): IReferenceIterator<R> {
    return object : IReferenceIterator<R> {
        private var _current: R? = null
        override fun next(): Boolean {
            val canContinue = this@mapSource.next()
            _current = if (canContinue) this@mapSource.transform() else null
            return canContinue
        }

        override val current: R get() = _current!!
    }
}

/**
 * Maps the source's current value once per step. For a source yielding 1, 2 and a transform { this
 * * 10 }, current reads 10 and then 20.
 */
inline fun <T, R> IReferenceIterator<T>.map(crossinline transform: T.() -> R): IReferenceIterator<R> {
    return object : IReferenceIterator<R> {
        private var _current: R? = null

        override fun next(): Boolean {
            val canContinue = this@map.next()
            _current = if (canContinue) this@map.current.transform() else null
            return canContinue
        }

        override val current: R get() = _current!!
    }
}

/**
 * Each iterator() call starts a new source iterator, so the result can be iterated more than once.
 * The transform is applied only when nextInt() is called.
 */
inline fun <T> Iterable<T>.mapToInt(crossinline transform: T.() -> Int): Iterable<Int> {
    return object : Iterable<Int> {
        override fun iterator(): IntIterator {
            val sourceIterator = this@mapToInt.iterator()
            return object:IntIterator() {
                override fun hasNext(): Boolean {
                    return sourceIterator.hasNext()
                }

                override fun nextInt(): Int {
                    return sourceIterator.next().transform()
                }

            }
        }
    }
}

fun <TSource:IIterator, R> TSource.flat(transform: (TSource) -> IReferenceIterator<R>): IReferenceIterator<R> {
    return ReferenceFlatMapIterator(this, transform)
}

/**
 * Returns a bare IIterator, so the caller reads matched data from the original source. The
 * predicate runs with that source as receiver.
 */
inline fun <reified TSource:IIterator> TSource.filterSource(crossinline predicate: TSource.() -> Boolean):IIterator {
    return object : IIterator {
        override fun next(): Boolean {
            while (this@filterSource.next()) {
                if (this@filterSource.predicate()) {
                    return true
                }
            }
            return false
        }
    }
}

/**
 * Skips non-matching items inside next(). After it returns false, the source is exhausted.
 */
inline fun <T> IReferenceIterator<T>.filter(crossinline predicate: T.() -> Boolean):IReferenceIterator<T> {
    return object : IReferenceIterator<T> {
        override val current get() = this@filter.current

        override fun next(): Boolean {
            while (this@filter.next()) {
                if (this@filter.current.predicate()) {
                    return true
                }
            }
            return false
        }
    }
}

inline fun ILongIterator.filter(crossinline predicate: Long.() -> Boolean):ILongIterator {
    return object : ILongIterator {
        override val current get() = this@filter.current

        override fun next(): Boolean {
            while (this@filter.next()) {
                if (this@filter.current.predicate()) {
                    return true
                }
            }
            return false
        }
    }
}

/**
 * Consumes every remaining item from the current position onward.
 */
inline fun <T> IReferenceIterator<T>.forEach(action: (T) -> Unit) {
    while (next()) action(current)
}
