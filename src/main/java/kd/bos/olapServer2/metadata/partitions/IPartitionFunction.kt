package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.dataEntities.IDimensionKeys

/**
 * 立方体数据集分区函数
 */
interface IPartitionFunction {
    /**
     * 获取当前事实数据存放分区值
     *
     * @return 分区值
     */
    fun match(keys: IDimensionKeys, context: Array<Any?>?): Int
}
