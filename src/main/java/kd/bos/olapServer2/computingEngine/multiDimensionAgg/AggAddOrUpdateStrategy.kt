/*
 * Merges two aggregation results for the same entry. Measures are summed with DragonEngine.add. A
 * key index survives only when the original has none (negative) and the new one is non-negative.
 */
package kd.bos.olapServer2.computingEngine.multiDimensionAgg

import kd.bos.olapServer.grammar.DragonEngine
import kd.bos.olapServer2.collections.IAddOrUpdateStrategy
import kd.bos.olapServer2.computingEngine.ComputingResult

class AggAddOrUpdateStrategy : IAddOrUpdateStrategy<ComputingResult> {
    override fun modifiedValue(index: Long, originalValue: ComputingResult, newValue: ComputingResult): ComputingResult {
        val measureValue: Any? = DragonEngine.add(originalValue.measureValue, newValue.measureValue)
        // For example, original -1 and new 7 give 7; original -1 and new -3 give Long.MIN_VALUE;
        // original 3 and new 7 also give Long.MIN_VALUE.
        val keyIndex: Long = if (originalValue.targetKeyIndexAtMainCube < 0L) {
            val newIndex = newValue.targetKeyIndexAtMainCube
            if (newIndex < 0L) Long.MIN_VALUE else newIndex// 取不负的数
        } else {
            Long.MIN_VALUE
        }

        return ComputingResult(measureValue, keyIndex);
    }
}
