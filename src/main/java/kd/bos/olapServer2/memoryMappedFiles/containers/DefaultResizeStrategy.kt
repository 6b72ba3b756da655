/*
 * Picks the next content capacity for a growing mapped file. Small requests get fixed step sizes,
 * large ones get whole 16 MB or 256 MB pages, and the result is capped by fileMaxSize minus the
 * head and 4096 bytes.
 */
package kd.bos.olapServer2.memoryMappedFiles.containers

object DefaultResizeStrategy : ResizeStrategy() {
    var fileMaxSize: Long = 4L shl 30

    /**
     * This is ceiling division; for example, 20 MB with a 16 MB page gives 1 + 1 = 2 pages.
     */
    internal inline fun minPageCount(minSize: Long, pageSize: Long) = minSize / pageSize + if (minSize % pageSize > 0) 1 else 0

    override fun getNextCapacity(headSize: Long, minCapacity: Long): Long {
        require(headSize >= 0 && minCapacity >= 0) {"error args: headSize=$headSize minCapacity=$minCapacity"}

        // A minCapacity at or beyond this room returns -1 to signal that the file cannot grow
        // enough.
        val contentMaxSize = fileMaxSize - headSize - 4096

        if (minCapacity >= contentMaxSize)
            return -1

        var newBytesSize = when {
            minCapacity < 8 shl 11 -> 16L shl 10//16k
            minCapacity < 1 shl 18 -> 256L shl 10//256k
            minCapacity < 1 shl 20 -> 1L shl 20//1m
            minCapacity < 1 shl 22 -> 4L shl 20//4m
            minCapacity < 1 shl 24 -> 16L shl 20//16m
            // For example, a minCapacity of 20 MB rounds up to 2 pages, giving 32 MB.
            minCapacity < 1 shl 28 -> (1L shl 24) * minPageCount(minCapacity, 1L shl 24)//16m
            else -> (1L shl 28) * minPageCount(minCapacity, 1L shl 28)//256m
        }

        // A rounded-up page count can overshoot the remaining room, so the result is trimmed to
        // contentMaxSize.
        if (newBytesSize > contentMaxSize)
            newBytesSize = contentMaxSize

        return newBytesSize
    }
}
