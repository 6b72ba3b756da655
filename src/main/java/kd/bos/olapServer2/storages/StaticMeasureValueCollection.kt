/*
 * Stores a fixed number of measure values in an array, each starting as ignoreValue, and maps
 * every effective measure index to itself.
 */
package kd.bos.olapServer2.storages

import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.dataEntities.IMeasureValues

/**
 * 表示一个静态的度量值集合
 */
class StaticMeasureValueCollection(count:Int) : IMeasureValues {
    private val values:Array<Any?>

    /**
     * Filling the array means unassigned slots hold ignoreValue rather than null.
     */
    init {
        values = arrayOfNulls(count)
        for(i in 0 until count){
            values[i] = ignoreValue
        }
    }

    override val count: Int
        get() = values.size

    override fun getMeasureValue(effectiveMeasureIndex: Int): Any? {
        require(0 <= effectiveMeasureIndex && effectiveMeasureIndex < this.count)
        return values[effectiveMeasureIndex]
    }

    override fun getMeasureIndex(effectiveMeasureIndex: Int): Int {
        require(0 <= effectiveMeasureIndex && effectiveMeasureIndex < this.count)
        return effectiveMeasureIndex
    }

    operator fun set(index:Int, value: Any?){
        require(0 <= index && index < this.count)
        this.values[index] = value
    }

    /**
     * The copy has the same count and holds the same element references; the values themselves are
     * not cloned.
     */
    fun copy():StaticMeasureValueCollection{
        val values = StaticMeasureValueCollection(this.count)
        for(i in 0 until this.values.size){
            values.set(i, this.values[i])
        }
        return values
    }
}
