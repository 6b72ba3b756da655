/*
 * Rounds a required capacity up to the next size step of 4 KiB, 16 KiB, 64 KiB, 256 KiB, 1 MiB, 4
 * MiB, 16 MiB or 256 MiB. Past the last step, it returns a multiple of 256 MiB taken from
 * DefaultResizeStrategy.minPageCount. headSize is only validated.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

object InfiniteResizeStrategy : ResizeStrategy(){

    override fun getNextCapacity(headSize: Long, minCapacity: Long): Long {
        require(headSize >= 0L && minCapacity >= 0L) {
            "error args: headSize=$headSize minCapacity=$minCapacity"
        }
        // The comparisons are strict, so a minCapacity of exactly 4096 yields 16384.
        if (minCapacity < 4 * 1024) {
            return 4 * 1024
        }
        if (minCapacity < 16 * 1024) {
            return 16 * 1024
        }
        if (minCapacity < 64 * 1024) {
            return 64 * 1024
        }
        if (minCapacity < 256 * 1024) {
            return 256 * 1024
        }
        if (minCapacity < 1024 * 1024) {
            return 1024 * 1024
        }
        if (minCapacity < 4096 * 1024) {
            return 4096 * 1024
        }
        if (minCapacity < 16384 * 1024) {
            return 16384 * 1024
        }
        if (minCapacity < 262144 * 1024) {
            return 262144 * 1024
        }
        val maxSize = 262144L * 1024L
        return DefaultResizeStrategy.minPageCount(minCapacity, maxSize) * maxSize
    }
}
