/*
 * Supplies the step table for AbstractModelOptimizer by mapping each index from 0 to 7 to one
 * rewrite method over a Filter.
 */
package kd.bos.olapServer2.query.models

internal class ModelOptimizer : AbstractModelOptimizer{
    constructor(filter: Filter?) : super(filter)

    override fun getStep(stepIndex: Int): (Filter) -> ReplaceResult {
        return when (stepIndex) {
            0-> this::scissorsTreeStep
            1-> this::mergeSameDimensionStep
            2-> this::orDistributionStep
            3-> this::andOrStep
            4-> this::dealAllStep
            5-> this::nullAndDimensionStep
            6-> this::nullOrDimensionStep
            7-> this::removeEmptyContainerStep
            else -> throw IndexOutOfBoundsException()
        }
    }

    /**
     * Must equal the number of branches in getStep, because an index of 8 or more throws.
     */
    override fun getStepCount(): Int {
        return 8;
    }
}
