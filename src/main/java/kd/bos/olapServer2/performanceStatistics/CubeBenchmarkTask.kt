/*
 * Benchmarks writing to a cube. execute generates up to dataCount synthetic rows and stores each
 * through one cube writer, writing only the cube's first measure. Cube, workspace and data
 * provider are taken from the benchmark context at construction. Row coordinates come from a
 * DimGroupDataItr driven by a sequence builder that getReverseSequenceBuilder configures per
 * dimension name.
 */
package kd.bos.olapServer2.performanceStatistics

import kd.bos.olapServer2.common.CancellableToken
import kd.bos.olapServer2.common.ParallelTaskManager
import kd.bos.olapServer2.computingEngine.IntArraySequenceBuilder
import kd.bos.olapServer2.computingEngine.SingleMeasureValues
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.SimpleRowKey

class CubeBenchmarkTask(name: String, ctx: BenchmarkContext, private val dataCount: Long) : BenchmarkTask(name, ctx) {
    private val provider: BenchmarkDataProvider
    private val cubeWorkspace: CubeWorkspace
    private val cube: Cube

    /**
     * Read once here, so the task keeps the cube and workspace the provider held when the task was
     * built.
     */
    init {
        this.provider = ctx.dataProvider
        this.cubeWorkspace = provider.cubeWorkspace
        this.cube = provider.cube

    }

    /**
     * Reports the requested count, not the number actually written, which is lower if the iterator
     * runs out or the token stops the loop.
     */
    override val statisticCount: Long
        get() = dataCount

    override fun execute() {
        val dimArray = cube.dimensions.toList().toTypedArray<Dimension>()
        val measures = arrayOf<Measure>(cube.measures[0])

        var count = 0

        // Every dimension slot starts at -1 before the builder assigns its values.
        val reverseSequenceBuilder = getReverseSequenceBuilder(IntArray(cube.dimensions.count) { -1 })
        val itr = DimGroupDataItr(dimArray, measures,
                reverseSequenceBuilder, 0)

        // use closes the writer only after the force in the finally block has run.
        cubeWorkspace.createWriter().use { writer ->

            try {
                // The key and the value holder are built once and reused for every row; only the
                // measure value is reassigned inside the loop.
                val rowKey = SimpleRowKey(cube, itr.resultIntArray)
                val measureValues = SingleMeasureValues(0)

                val ct = CancellableToken.continueToken

                // itr.next() runs before the count check, so when the limit is hit the iterator
                // advances one more row that is never written.
                while (itr.next() && count < dataCount && ct.canContinue()) {
                    measureValues.mainMeasureValue = itr.currentRowMeasureValue[0]
                    writer.addOrUpdate(rowKey, measureValues)
                    count++
                }
            } finally {
                // flush whatever was written, even if writing stopped early
                ParallelTaskManager.begin().use { force -> writer.force() }
            }

        }


    }

    /**
     * Any dimension not named below throws a RuntimeException carrying its name, so the cube may
     * hold only these thirteen dimensions. InternalCompany and Process also look up the Entity and
     * Year dimensions.
     */
    private fun getReverseSequenceBuilder(intArray: IntArray): IntArraySequenceBuilder {
        val sequenceBuilder = IntArraySequenceBuilder(intArray)
        // InternalCompany gets three values from the Entity value, entity * 3 + i, so entity 4
        // gives 12, 13 and 14. Process gets one value from the Year value, year * 3, so year 0
        // gives 0. Scenario, Period, Account and Entity get ranges; every other dimension gets a
        // fixed 0.
        cube.dimensions.forEachIndexed { dimensionIndex, dim ->
            when (dim.name) {
                "InternalCompany" -> sequenceBuilder.setMapValue(cube.dimensions["Entity"].position, dimensionIndex, 3) { entity, intArray ->
                    for (i in 0..3 - 1) intArray[i] = entity * 3 + i
                }
                "Process" -> sequenceBuilder.setMapValue(cube.dimensions["Year"].position, dimensionIndex, 1) { entity, intArray ->
                    for (i in 0..1 - 1) intArray[i] = entity * 3 + i
                }
                "Scenario" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 1)
                "Year" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Period" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 1)
                "AuditTrail" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Version" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "MultiGAAP" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "ChangeType" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "DataSort" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Currency" -> sequenceBuilder.setFixedValue(dimensionIndex, 0)
                "Account" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 9999)
                "Entity" -> sequenceBuilder.setRangeValue(dimensionIndex, 0, 499)
                else -> throw RuntimeException(dim.name)
            }
              }
        // The reversed builder is what execute hands to DimGroupDataItr.
        return sequenceBuilder.reverse();
    }


}
