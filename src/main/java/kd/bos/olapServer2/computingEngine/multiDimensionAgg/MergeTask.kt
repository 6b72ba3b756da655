/*
 * Combines dictionaries handed in by submit into one, using the strategy to resolve keys present
 * in both. Each submit drains the queue, merges everything into the new dictionary and queues the
 * combined one. result merges whatever remains and closes the task, so any later submit or result
 * fails its require.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.common.CancellableToken

internal class MergeTask<K, E>(private val strategy: IAddOrUpdateStrategy<E>) {
    private val _items = ConcurrentLinkedQueue<IMutableDictionary<K, E>>()
    private var _state = 0

    fun submit(result: IMutableDictionary<K, E>?) {
        require(_state == 0)
        // Null or empty dictionaries are ignored, so result is null if nothing non-empty was
        // submitted.
        if (result != null && result.count != 0L) {
            var a: IMutableDictionary<K, E> = result
            var b = _items.poll()
            while (b != null) {
                a = merge(a, b)
                b = _items.poll()
            }
            _items.add(a)
        }
    }

    private fun merge(
        a: IMutableDictionary<K, E>,
        b: IMutableDictionary<K, E>
    ): IMutableDictionary<K, E> {
        val big: IMutableDictionary<K, E>
        val small: IMutableDictionary<K, E>
        val continueToken = CancellableToken.continueToken
        // Entries of the smaller dictionary go into the larger, which becomes the output; when the
        // counts are equal, b counts as the larger.
        if (a.count > b.count) {
            big = a
            small = b
        } else {
            big = b
            small = a
        }
        for ((k, sv) in small) {
            // Once the token stops allowing continuation, the remaining entries are skipped rather
            // than added.
            if (continueToken.canContinue()) {
                big.addOrUpdate(k, sv, strategy)
            }
        }
        return big
    }

    val result: IMutableDictionary<K, E>?
        get() {
            require(_state == 0)
            _state = 1
            var result = _items.poll()
            if (result != null) {
                var b = _items.poll()
                while (b != null) {
                    result = merge(result, b)
                    b = _items.poll()
                }
            }
            return result
        }
}
