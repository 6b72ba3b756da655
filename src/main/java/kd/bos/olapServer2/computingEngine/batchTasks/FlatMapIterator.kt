/*
 * Flattens a source iterator: each source position is turned into an inner iterator by
 * `transform`, and that inner iterator is walked to the end before the source advances. Source
 * positions whose transform returns null, or whose inner iterator is empty, are skipped.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

class FlatMapIterator<TSource : IIterator, TTarget : IIterator>(val source: TSource, private val transform: (source: TSource) -> TTarget?) : IIterator {
    override fun next(): Boolean {
        // Keeps draining the current inner iterator and only moves the source on once it is
        // exhausted.
        if (_target?.next() == true) return true
        return nextTarget()
    }

    private enum class State {
        Next,
        ShouldLoadData,
        End
    }

    private var _state = State.ShouldLoadData
    private var _target: TTarget? = null

    private fun nextTarget(): Boolean {
        while (true) {
            _state =
                    if (source.next()) {
                        _target = transform(source)
                        // A null result skips that source element and the loop pulls the next one.
                        if (_target === null) State.ShouldLoadData else State.Next
                    } else {
                        State.End
                    }
            if (_state === State.Next) {
                if (getTarget().next()) return true
                _state = State.ShouldLoadData
            }
            if (_state === State.End) break
        }
        return false
    }

    fun getTargetWithNull() = _target
    /**
     * Valid only after `next` has returned true; before the first load this throws.
     */
    fun getTarget() = _target!!
}
