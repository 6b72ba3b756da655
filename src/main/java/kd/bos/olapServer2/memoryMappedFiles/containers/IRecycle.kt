package kd.bos.olapServer2.memoryMappedFiles.containers

/**
 * Storage whose released space is reclaimed by gc.
 */
interface IRecycle {

    fun gc()
}
