/*
 * Runs one multi-dimensional aggregation unit. It reads source rows and expands each row key
 * through the mapper into target iterators. For each target, the measure is signed by that
 * target's operator. Non-empty values whose key passes the target store filter are added as
 * AggResults to a writer from the shared aggregation result list. After the loop, the number of
 * targets visited is added to the context's factor count and the writer is flushed. Any exception
 * is rethrown wrapped with the unit and the original message.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.batchTasks.ComputingContext
import kd.bos.olapServer2.computingEngine.thread.ComputingResourceContainer
import kd.bos.olapServer2.computingEngine.thread.ComputingWorkspace
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey
import kd.bos.olapServer2.storages.tempStorages.AggResult
import kd.bos.olapServer2.tools.Res

class AggMultiDimensionComputingTaskV2(
    computingWorkspace: ComputingWorkspace,
    cubeWorkspace: CubeWorkspace, unit: MultiDimensionAggComputingUnit, mainMeasure: Measure
) : AggMultiDimensionComputingTask(computingWorkspace, cubeWorkspace, unit, mainMeasure) {


    override fun executeJobCore(res: ComputingResourceContainer, ctx: ComputingContext) {
        try {
            val tempCubeWriter = computingWorkspace.sharedResourceContainer.aggResultList.createWriter()

            val (queryReader, source) = createSource()
            val targetFilter = getTargetStoreFilter()
            queryReader.use {
                val seqBuilder = mapper.createMapRowIteratorBuilder()
                val continueToken = CancellableToken.continueToken

                // Every AggResult written here carries this same fixed row value.
                val row0 = -2L

                var factorCount = 0L
                while (source.next() && continueToken.canContinue()) {
                    // The cast assumes the source yields entries keyed by SimpleRowKey.
                    val currentRow = source.current as Map.Entry<SimpleRowKey, Any?> // 当前行，在做聚合
                    val targetItr = seqBuilder.createIterator(currentRow.key)

                    while (targetItr.next()) {
                        // Counts every target visited, including ones later dropped as empty or
                        // filtered out.
                        factorCount++

                        val measureValue = when (targetItr.operator) {
                            // Only PLUS and SUBTRACT are handled; any other operator aborts the
                            // whole task.
                            AggOperators.PLUS -> DragonEngine.plus(currentRow.value)
                            AggOperators.SUBTRACT -> DragonEngine.negate(currentRow.value)
                            else -> throw NotSupportedException("not support ${targetItr.operator}")
                        }

                        if (!DragonEngine.isNullOrDefaultValue(measureValue)) {
                            // The filter and the stored result both use the source row's key, not
                            // a target key.
                            if (targetFilter.match(currentRow.key)) {
                                val array = currentRow.key.array
                                // The key array is copied, so the result does not share the array
                                // held by the source row key.
                                val copyOf = array.copyOf()
                                val aggResult = AggResult(measureValue, SimpleRowKey(cube, copyOf), row0)
                                tempCubeWriter.add(aggResult)
                            }
                        }
                    }
                }

                // Runs only when the loop finishes without an exception, before the flush.
                ctx.factorCount.addAndGet(factorCount)

                tempCubeWriter.flush()
            }
        } catch (ex: Exception) {
            throw Res.getRuntimeException(Res.computingTaskException_1, ex, unit, ex.message)
        }
    }


}
