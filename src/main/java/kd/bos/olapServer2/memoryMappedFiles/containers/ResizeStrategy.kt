package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Decides the byte size of a grown content: the returned size is at least minCapacity, or
 * negative when it cannot grow that far.
 */
abstract class ResizeStrategy {

    abstract fun getNextCapacity(headSize: Long, minCapacity: Long): Long
}
