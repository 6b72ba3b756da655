package kd.bos.olapServer2.performanceStatistics

/**
 * The results of a benchmark run, in the order the benchmarks ran.
 */
class BenchmarkThroughput {
    /**
     * One result: count operations done in nanoTime nanoseconds.
     */
    class Item(val name: String, val count: Long, val nanoTime: Long) {
        /**
         * Operations per second.
         */
        val throughput: Double
            get() = if (nanoTime <= 0) 0.0 else count * 1_000_000_000.0 / nanoTime

        override fun toString(): String = "$name: $count in ${nanoTime / 1_000_000} ms, ${"%.2f".format(throughput)}/s"
    }

    private val _items = ArrayList<Item>()

    val items: List<Item>
        get() = synchronized(_items) { ArrayList(_items) }

    fun add(name: String, count: Long, nanoTime: Long) {
        val item = Item(name, count, nanoTime)
        synchronized(_items) { _items.add(item) }
    }
}
