/*
 * Backoff for busy waiting: each spinOnce call raises a counter and then either yields the thread
 * or runs an empty loop that grows with the counter; spinUntil repeats this until the condition
 * holds.
 */
package kd.bos.olapServer2.collections

class SpinWait {
    private var nTime = 0

    fun count(): Int = nTime


    fun spinOnce() {
        nTime += 1

        // Yields on single-CPU machines and on every tenth call (counts 10, 20, ...).
        if (nextSpinWillYield())
            Thread.yield()
        else {
            // Loop length is twice the count, capped at 400 iterations from count 200 onward.
            val time = minOf(nTime, maxTime)
            spin(time shl 1)
        }
    }


    fun reset() {
        nTime = 0
    }


    private fun nextSpinWillYield(): Boolean = isSingleCpu || nTime % step == 0

    private fun spin(itr: Int) {
        if (itr < 0)
            return

        // busy-wait loop
        var iterations = itr
        while (iterations-- > 0) {
            assert(true)
        }
    }

    companion object {
        private const val step = 10
        private const val maxTime = 200
        private val isSingleCpu = Runtime.getRuntime().availableProcessors() == 1

        fun spinUntil(condition: () -> Boolean) {
            val sw = SpinWait()
            while (!condition())
                sw.spinOnce()
        }
    }
}
