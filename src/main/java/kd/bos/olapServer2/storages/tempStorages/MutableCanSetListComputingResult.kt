/*
 * Presents two parallel lists, measure values and main-cube key indexes, as one list of
 * ComputingResult, with both addressed by the same index. add appends to both lists and requires
 * them to return the same index. count follows the value list.
 */
package kd.bos.olapServer2.storages.tempStorages

import java.io.Flushable

import kd.bos.olapServer2.collections.IMutableCanSetList
import kd.bos.olapServer2.collections.IMutableCanSetListLong
import kd.bos.olapServer2.computingEngine.ComputingResult

class MutableCanSetListComputingResult(
    private val measureValueList: IMutableCanSetList<Any?>,
    private val keyIndexList: IMutableCanSetListLong
) : IMutableCanSetList<ComputingResult>, Flushable {

    override fun set(index: Long, value: ComputingResult) {
        this.measureValueList[index] = value.measureValue
        // Long.MIN_VALUE means "no key index", so set keeps the stored key index. add, by
        // contrast, appends the value unchanged.
        if (value.targetKeyIndexAtMainCube != Long.MIN_VALUE) {
            this.keyIndexList[index] = value.targetKeyIndexAtMainCube
        }
    }

    override fun add(value: ComputingResult): Long {
        val index = this.measureValueList.add(value.measureValue)
        // On an index mismatch, both appends have already happened before the exception is thrown.
        return if (index == this.keyIndexList.add(value.targetKeyIndexAtMainCube)) index else throw IllegalArgumentException(
            "Failed requirement.".toString()
        )
    }

    override fun get(index: Long): ComputingResult {
        return ComputingResult(this.measureValueList[index], this.keyIndexList[index])
    }

    override val count: Long
        get() = this.measureValueList.count

    /**
     * Flushes only those backing lists that implement Flushable.
     */
    override fun flush() {
        (this.measureValueList as? Flushable)?.flush()
        (this.keyIndexList as? Flushable)?.flush()
    }
}
