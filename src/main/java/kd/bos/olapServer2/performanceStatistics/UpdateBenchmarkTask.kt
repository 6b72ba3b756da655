package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.storages.SimpleRowKey

/**
 * Benchmarks writing up to updateCount rows into the provider's cube through one workspace writer.
 */
internal class UpdateBenchmarkTask(
    name: String,
    ctx: BenchmarkContext,
    private val updateCount: Long
) : BenchmarkTask(name, ctx) {
    private val provider = ctx.dataProvider
    private val cubeWorkspace = provider.cubeWorkspace
    private val cube = provider.cube

    override val statisticCount get() = this.updateCount

    override fun execute() {
        // Rows come from an iterator over generated dimension member combinations, and only the
        // first measure is written.
        val dimArray = cube.dimensions.toList().toTypedArray()
        val measures = Array(1) { cube.measures[0] }
        var count = 0
        // Each dimension slot starts at -1 until the sequence builder fills it.
        val intArray = IntArray(cube.dimensions.count) { -1 }
        val builder = getSequenceBuilder(intArray)
        val itr = DimGroupDataItr(dimArray, measures, builder, 39)


        cubeWorkspace.createWriter().use { writer ->
            try {
                // The key and value objects are created once for the whole loop; the value's main
                // measure is overwritten on each row before it is written.
                val key = SimpleRowKey(cube, itr.resultIntArray)
                val value = SingleMeasureValues(0)
                val continueToken = CancellableToken.continueToken

                // itr.next() is checked first, so the iterator advances once more after count
                // reaches updateCount; the loop also stops on exhaustion or cancellation.
                while (itr.next() && count < updateCount && continueToken.canContinue()) {
                    value.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(key, value)
                    count++
                }
            } finally {
                // The writer is forced in finally, so rows already added are flushed even after an
                // error or cancellation.
                ParallelTaskManager.begin().use { writer.force() }
            }
        }
    }

    /**
     * Every cube dimension must be one of the names below, or the name is thrown as an exception.
     */
    private fun getSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder {
        val builder = IntArraySequenceBuilder(intArray)
        cube.dimensions.forEachIndexed { i, dim ->
            when (dim.name) {
                "Entity" -> builder.setRangeValue(i, 0, 999)
                "Account" -> builder.setRangeValue(i, 0, 4999)
                "InternalCompany" -> {
                    // Each Entity value e maps to three InternalCompany values, 3e to 3e+2; for
                    // example entity 2 gives 6, 7 and 8.
                    builder.setMapValue(
                        fromIndex = cube.dimensions["Entity"].position,
                        targetIndex = i,
                        mapCount = 3
                    ) { entity, args ->
                        repeat(3) { subIndex -> args[subIndex] = entity * 3 + subIndex }
                    }
                }
                "Scenario" -> builder.setRangeValue(i, 0, 1)
                "Period" -> builder.setFixedValue(i, 0)
                "AuditTrail" -> builder.setFixedValue(i, 0)
                "Currency" -> builder.setFixedValue(i, 0)
                "DataSort" -> builder.setFixedValue(i, 0)
                "Version" -> builder.setFixedValue(i, 0)
                "ChangeType" -> builder.setFixedValue(i, 0)
                "Year" -> builder.setFixedValue(i, 0)
                "Process" -> {
                    // Process copies the Year value one-to-one.
                    builder.setMapValue(
                        fromIndex = cube.dimensions["Year"].position,
                        targetIndex = i,
                        mapCount = 1
                    ) { process, args ->
                        args[0] = process
                    }
                }
                "MultiGAAP" -> builder.setFixedValue(i, 0)
                else -> throw RuntimeException(dim.name)
            }
        }
        return builder.reverse()
    }
}
