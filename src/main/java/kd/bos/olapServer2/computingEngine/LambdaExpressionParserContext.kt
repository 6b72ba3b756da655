package kd.bos.olapServer2.computingEngine

import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection

/**
 * 表达式分析上下文
 * @param cube 表达式归属cube
 * @param mainDimension 表达式计算结果dimension
 * @param linkedCubes linkedCube信息
 * @param cmdFilter 查询的筛选条件，用于类似 sumByMember() 这种表达式解析时
 * @param isFullComputeMode 是否在全量计算模式下
 */
class LambdaExpressionParserContext(
        val cube: Cube,
        val mainDimension: Dimension?,
        val linkedCubes: ILinkedCubeWorkspaceCollection = ILinkedCubeWorkspaceCollection.EmptyLinkedCubeWorkspaceCollection,
        val realMainMeaName: String? = null,
        val cmdFilter: DimensionFilterCollection = DimensionFilterCollection(),
        val isFullComputeMode: Boolean? = null
)
