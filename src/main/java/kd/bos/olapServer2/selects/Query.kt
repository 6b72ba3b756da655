/*
 * Describes a query: the selected dimensions, looked up by name ignoring case, the selected
 * measures keyed by name, an optional filter, and flags read by the query code.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.collections.objectModel.KeyedCollection
import kd.bos.olapServer2.dataSources.DynamicCalcVersion
import kd.bos.olapServer2.memoryMappedFiles.IgnoreCaseStringEqualityComparer
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.query.models.Filter

/**
 * 查询定义
 * */
class Query {

    /**
     * 选择的维度集合（名称忽略大小写）
     * */
    val dimensions= object : KeyedCollection<String, Dimension>(comparer = IgnoreCaseStringEqualityComparer){
        override fun getKey(value: Dimension): String {
            return value.name
        }
    }

    /**
     * 选择的度量集合
     * */
    val measures= object : KeyedCollection<String, Measure>(){
        // Unlike dimensions, no comparer is passed here.
        override fun getKey(value: Measure): String {
            return value.name
        }
    }


    /**
     * 查询的过滤定义
     * */
    var filter: Filter? = null

    var includeRowIndexField:Boolean= false;

    var top: Long = 0
    /**
     * When true, PartitionQuerySession drops partitions that are not base partitions.
     */
    var excludeDynamicCalcResult: Boolean= false;
    var includeDynamicMemberWhenNullFilter: Boolean= false; //在Filter为null时，是否要包含动态计算维数据
    var excludeJunkDataWhenOnlyQueryBase: Boolean= false;

    //动态计算版本
    var dynamicCalcVersion: DynamicCalcVersion= DynamicCalcVersion.V1
    var includeUndefined: Boolean = false;
}
