/*
 * Maps each partition item to its resource, either creating one on demand or only looking it up.
 */
package kd.bos.olapServer2.metadata.partitions

interface IPartitionResCollection<T> : Iterable<T> {
    /**
     * 获取指定分区的资源信息，如果不存在则创建一个新的
     */
    fun getOrCreate(partitionItem: IPartitionItem): T

    /**
     * 获取指定分区的资源，如果没有则直接返回null。
     */
    fun tryGet(partitionItem: IPartitionItem): T?
}
