package kd.bos.olapServer2.storages

/**
 * tryGet returns null for a missing partition, while getOrCreate creates the workspace.
 */
interface IPartitionCubeWorkspaceCollection<T : AbstractCubeWorkspace> : Iterable<T> {
    /**
     * 获取或创建分区的工作空间
     * @param partitionPosition 分区的索引号
     */
    fun getOrCreate(partitionPosition: Int): T

    /**
     * 获取或创建分区的工作空间
     * @param partitionKey 分区的值
     */
    fun getOrCreate(partitionKey: String): T

    /**
     * 尝试获取分区的工作空间
     * @param partitionPosition 分区的索引号
     */
    fun tryGet(partitionPosition: Int): T?

    val maxPartitionSize: Int
}
