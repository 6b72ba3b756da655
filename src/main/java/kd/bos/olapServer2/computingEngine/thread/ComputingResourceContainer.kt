/*
 * Holds one thread's computing resources: a single temp cube, created on the first
 * getTempCube(measure) call from the shared TempCubeStorage with the context's multi-dimension
 * aggregation key comparer. Later calls return that same cube, so one container serves one
 * measure. The no-argument getter returns null until the cube exists.
 */
package kd.bos.olapServer2.computingEngine.thread

import java.io.Closeable

import kd.bos.olapServer2.collections.IMutableDictionary
import kd.bos.olapServer2.computingEngine.ComputingResult
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.dataEntities.IDimensionKeys
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.tempStorages.TempCubeStorage

/**
 * 单个线程使用的计算资源，缓存一个度量对应的临时立方体。
 */
class ComputingResourceContainer internal constructor(private val ctx: ComputingContext, private val tempStorage: TempCubeStorage) : Closeable {

    private var _tempCube: IMutableDictionary<IDimensionKeys, ComputingResult>? = null
    private var _tempCubeMeasure: Measure? = null
    fun getTempCube(measure: Measure): IMutableDictionary<IDimensionKeys, ComputingResult> {
        val result = _tempCube
        if (result == null) {
            return tempStorage.createCube(measure, ctx.multiDimensionAggTargetKeyComparer).apply {
                _tempCube = this
                _tempCubeMeasure = measure
            }
        } else {
            // Asking for a different measure once the cube exists fails with
            // IllegalArgumentException instead of creating a second cube.
            require(_tempCubeMeasure == measure)
        }
        return result
    }

    fun getTempCube(): IMutableDictionary<IDimensionKeys, ComputingResult>? {
        return _tempCube
    }

    override fun close() {
    }
}
