/*
 * Extends the partition function with listing the partitions and comparing two partition layouts.
 */
package kd.bos.olapServer2.metadata.partitions

/**
 * 立方体数据集分区函数
 */
interface ICubePartitionMetadata : IPartitionFunction {
    /**
     * 创建分区列表集合
     *
     * @return 分区列表集合
     */
    fun createPartitionItems( ): Iterable<IPartitionItem>

    fun equalsMetadata( other: ICubePartitionMetadata): Boolean
}
