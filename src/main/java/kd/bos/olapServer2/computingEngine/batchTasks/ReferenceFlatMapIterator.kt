/*
 * Flattens a cursor of cursors lazily, building an inner cursor only when the previous one is
 * exhausted.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.collections.IReferenceIterator

/**
 * 对源的每个位置用 transform 得到一个内层游标，依次读出所有内层游标的元素。
 */
class ReferenceFlatMapIterator<TSource : IIterator, R>(
    private val source: TSource,
    private val transform: (TSource) -> IReferenceIterator<R>
) : IReferenceIterator<R> {
    private var _target: IReferenceIterator<R>? = null

    override fun next(): Boolean {
        while (true) {
            // Empty inner cursors are skipped by looping until one yields or the source ends;
            // transform gets the source positioned on its new element.
            val target = _target
            if (target != null && target.next()) {
                return true
            }
            if (!source.next()) {
                _target = null
                return false
            }
            _target = transform(source)
        }
    }

    override val current: R
        get() = _target!!.current
}
