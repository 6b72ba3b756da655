/*
 * Supplies the base optimizer with four filter rewrite steps, each a function from Filter to
 * ReplaceResult, chosen by index 0 to 3.
 */
package kd.bos.olapServer2.query.match

import kd.bos.olapServer2.query.models.AbstractModelOptimizer
import kd.bos.olapServer2.query.models.Filter

class MatchModelOptimizer(filter: Filter?) : AbstractModelOptimizer(filter) {

    override fun getStepCount(): Int {
        return 4
    }

    override fun getStep(stepIndex: Int): ((Filter) -> ReplaceResult) {
        when (stepIndex) {
            0 -> return ::removeFullEmptyFilterStep
            1 -> return ::removeFullEmptyFilter2Step
            2 -> return ::removeEmptyContainerStep
            3 -> return ::mergeSameDimensionStep
        }
        // Any index past 3 throws here, so getStepCount must stay equal to the number of when
        // branches.
        throw IndexOutOfBoundsException()
    }
}
