/*
 * Holds the shared state for one computation of a target measure over a cube workspace. The
 * primary constructor takes every input. The secondary constructors build the linked cube
 * collection from an OlapWorkspace and take its temp pool, and the shortest one also fills in
 * defaults. During construction, init builds one parser context that both expression parsers
 * share, then chooses the data lock scopes whose filter is exposed. The key comparers are mutable
 * and can be replaced after construction, and factorCount is an atomic counter.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import java.util.concurrent.atomic.AtomicLong

import kd.bos.olapServer2.common.DefaultEqualityComparer
import kd.bos.olapServer2.common.IEqualityComparer
import kd.bos.olapServer2.computingEngine.DimensionFilterCollection
import kd.bos.olapServer2.computingEngine.DragonLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.IDimensionKeysFilter
import kd.bos.olapServer2.computingEngine.JsLambdaExpressionParser
import kd.bos.olapServer2.computingEngine.LambdaExpressionParserContext
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.dataSources.FixedMeasure
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.ByteBufferResourcePool
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.EmptyCubeDataLockScopes
import kd.bos.olapServer2.metadata.ICubeDataLockScopes
import kd.bos.olapServer2.metadata.ILinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.LinkedCubeWorkspaceCollection
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * realMainMeaName, isFullComputeMode and cmdFilter are passed into the parser context during init.
 * When ignoreDataLock is true, data lock scopes are left empty.
 */
class ComputingContext(val cubeWorkspace: CubeWorkspace, //关联立方体的脏数据集合
                       val mainDimension: Dimension?, //主维度
                       val mainMeasure: Measure, //目标聚合指标
                       val linkedCubes: ILinkedCubeWorkspaceCollection, //包含所有关联立方体的脏数据集合
                       val tempPool: ByteBufferResourcePool, //可重用的临时字节缓冲池
                       val cmdFilter: DimensionFilterCollection, //表格逐行聚合指令上的别名过滤器
                       val fixedMeasures: List<FixedMeasure>, //参与约束过滤的指标集合
                       realMainMeaName: String,
                       ignoreDataLock: Boolean = false, //是否忽略锁定数据
                       isFullComputeMode: Boolean? = null) {
    /**
     * Only the linked cube collection and the temp pool are derived from olapWorkspace. Every
     * other argument is passed through unchanged.
     */
    constructor(olapWorkspace: OlapWorkspace, //本次计算上下文环境
                cubeWorkspace: CubeWorkspace, //关联立方体的脏数据集合
                mainDimension: Dimension?, //主维度
                mainMeasure: Measure, //目标聚合指标
                fixedMeasures: List<FixedMeasure>, //参与约束过滤的指标集合
                realMainMeaName: String,
                cmdFilter: DimensionFilterCollection, //表格逐行聚合指令上的别名过滤器
                ignoreDataLock: Boolean, //是否忽略锁定数据
                isFullComputeMode: Boolean?)
            : this(cubeWorkspace, mainDimension, mainMeasure, LinkedCubeWorkspaceCollection(olapWorkspace, cubeWorkspace),
            olapWorkspace.tempPool, cmdFilter, fixedMeasures, realMainMeaName, ignoreDataLock, isFullComputeMode) {
    }

    /**
     * Uses an empty filter and no fixed measures, takes mainMeasure.name as the real measure name,
     * honours data locks and leaves the full compute mode null.
     */
    constructor(olapWorkspace: OlapWorkspace, //本次计算上下文环境
                cubeWorkspace: CubeWorkspace, //关联立方体的脏数据集合
                mainDimension: Dimension?, //主维度
                mainMeasure: Measure) //目标聚合指标

            : this(cubeWorkspace, mainDimension, mainMeasure, LinkedCubeWorkspaceCollection(olapWorkspace, cubeWorkspace),
            olapWorkspace.tempPool, kd.bos.olapServer2.computingEngine.DimensionFilterCollection(), emptyList(), mainMeasure.name) {
    }

    /**
     * Read from cubeWorkspace.metadata on every access, including during init.
     */
    val cube: Cube
        get() = cubeWorkspace.metadata

    /**
     * Both parsers are built over the same parseContext, so JS and Dragon expressions see the same
     * cube, main dimension, linked cubes, measure name, filter and mode.
     */
    val jsParser:JsLambdaExpressionParser
    val dragonParser:DragonLambdaExpressionParser

    /**
     * This comparer and the two below default to DefaultEqualityComparer, and callers may assign
     * others after construction.
     */
    var expressionTargetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer

    var multiDimensionAggTargetKeyComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer

    var expressionDisableBroadcastFactorComparer: IEqualityComparer<IDimensionKeys> = DefaultEqualityComparer

    val cubeDataLockScopes: ICubeDataLockScopes

    val dataLockFilter: IDimensionKeysFilter

    /**
     * Starts at zero and, being atomic, can be updated from several threads without losing counts.
     */
    val factorCount = AtomicLong()

    /**
     * Used only in init, to create both parsers.
     */
    private val parseContext: LambdaExpressionParserContext

    init {
        parseContext = LambdaExpressionParserContext(
            cube, mainDimension,
            linkedCubes,
            realMainMeaName,
            cmdFilter, isFullComputeMode
        )

        jsParser = JsLambdaExpressionParser(parseContext)
        dragonParser = DragonLambdaExpressionParser(parseContext)

        // When ignoreDataLock is true, EmptyCubeDataLockScopes is used; otherwise the cube's own
        // lock scopes apply.
        cubeDataLockScopes = if (ignoreDataLock)
            EmptyCubeDataLockScopes
        else
            cube.cubeDataLockScopes

        // Must come after cubeDataLockScopes is assigned, because the filter is taken from the
        // chosen scopes.
        dataLockFilter = cubeDataLockScopes.dimensionKeysFilter
    }
}
