package kd.bos.olapServer2.storages.tempStorages

/**
 * Picks, for an item, the index of the container that holds it.
 */
interface IGetIndexFunction<in T> {
    fun invoke(item: T): Int
}
