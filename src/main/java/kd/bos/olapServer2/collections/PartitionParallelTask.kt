/*
 * Splits the half-open range [start, end) into chunks of partitionSize and calls action on each
 * chunk. With fewer than two full chunks the work runs inline on the caller's thread; otherwise
 * each chunk goes to the executor and the call waits for all of them.
 */
package kd.bos.olapServer2.collections

import java.util.concurrent.ExecutorService
import java.util.concurrent.Future

fun partitionParallelTask(start: Int, end: Int, partitionSize: Int, executor: ExecutorService, action: (Int, Int) -> Unit) {
    require(start >= 0 && end >= start && partitionSize > 0)
    val size = end - start
    if (size < partitionSize * 2) {
        var i = start
        while (i < end) {
            val s = i
            val e = if (i + partitionSize <= end) i + partitionSize else end
            action(s, e)
            i = e
        }
    } else {
        val tasks = ArrayList<Future<*>>(size / partitionSize + 1)
        var i = start
        while (i < end) {
            val s = i
            val e = if (i + partitionSize <= end) i + partitionSize else end
            tasks.add(executor.submit { action(s, e) })
            i = e
        }
        // get() blocks until each chunk finishes and rethrows a chunk's exception wrapped in
        // ExecutionException.
        tasks.forEach { it.get() }
    }
}
