package kd.bos.olapServer2.metadata.partitions

import kd.bos.olapServer2.query.models.Filter

/**
 * 查询匹配分区的结果对象
 */
class QueryMatchPartitionRes(
		/**
		 * 分区id
		 */
		val partitionId: Int,
		/**
		 * 应用到该分区查询的查询过滤器（若查询到该分区数据没有过滤器则为null）
		 */
		val filter: Filter?
)
