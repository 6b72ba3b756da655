/*
 * Holds one input row for a cube: one member position per dimension in an int key array, and one
 * value per measure in this row's measure collection. A new row starts with every key at -1 and
 * every value at ignoreValue, and reset restores that state in place. Name-based setters resolve
 * names to positions through the cube metadata, then share the index-based setters.
 * setMeasureValue converts through the measure's data type, while directSetMeasureValue stores the
 * value as given. copyFrom copies both arrays, but resetBy makes this row share the other row's
 * key and value objects.
 */
package kd.bos.olapServer2.dataEntities

import kd.bos.olapServer2.collections.AbstractIntArrayDimensionKeys
import kd.bos.olapServer2.common.ignoreValue
import kd.bos.olapServer2.metadata.Cube
import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Measure
import kd.bos.olapServer2.metadata.MeasureCollection
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.tools.Res

class InputRow private constructor(private val cube:Cube
                                   ,private val measures: MeasureCollection
                                   ,private var keysObj: DimensionKeys
                                   ,private var valuesObj: MeasureValues): IInputRow{

    /**
     * The key array is sized by cube.dimensions.count and the value array by measures.count, so a
     * row built on a subset of measures has fewer value slots than the cube has measures.
     */
    constructor(cube: Cube, measures: MeasureCollection) : this(cube, measures,
            DimensionKeys(IntArray(cube.dimensions.count){-1}, cube),
            MeasureValues(Array<Any?>(measures.count){ ignoreValue }, measures))

    constructor(cube: Cube) : this(cube, cube.measures)

    companion object {
        // Only the two arrays are copied, so writes to the copy do not reach the source; cube and
        // measures are shared.
        fun copyFrom(from: InputRow): InputRow {
            return InputRow(
                from.cube,
                from.measures,
                DimensionKeys(from.keysObj.array.copyOf(), from.cube),
                MeasureValues(from.valuesObj.values.copyOf(), from.measures))
        }
    }


    override fun setDimensionValue(dimensionName: String, memberName: String) {
        val dim = cube.dimensions.get(dimensionName)
        // The member is looked up within the named dimension, so the same member name can resolve
        // differently in other dimensions.
        setDimensionValue(dim, dim.members.get(memberName))
    }

    fun setDimensionValue(dimension: Dimension, member: Member) {
        setDimensionValue(dimension.position, member.position)
    }

    override fun setDimensionValue(dimensionIndex: Int, memberIndex: Int) {
        // The member position is stored as given, with no range check against the dimension's
        // members.
        keysObj.keys[dimensionIndex] = memberIndex
    }

    @Deprecated("性能太低，仅用于测试用例")
    override fun setMeasureValue(measureName: String, value: Any?) {
        setMeasureValue(measures.indexOf(measureName),value)
    }

    @Deprecated("性能太低，仅用于测试用例")
    fun setMeasureValue(measure: Measure, value: Any?) {
        setMeasureValue(measures.indexOf(measure),value)
    }

    /**
     * effectiveMeasureIndex is a slot in this row's measures collection, not the measure's cube
     * position. MeasureValues.getMeasureIndex maps a slot back to that position. Any conversion
     * failure is rethrown as a runtime exception that includes the row keys and the original
     * message.
     */
    fun setMeasureValue(effectiveMeasureIndex: Int, value: Any?) {
        try {
            valuesObj.values[effectiveMeasureIndex] = measures[effectiveMeasureIndex].dataType.convertFrom(value)
        } catch (e:Throwable){
            throw Res.getRuntimeException(Res.inputRowException_1, keys, e.message)
        }
    }


    /**
     * No conversion is done, so the caller must pass a value already of the measure's data type,
     * or ignoreValue.
     */
    fun directSetMeasureValue(effectiveMeasureIndex: Int, value: Any?) {
        valuesObj.values[effectiveMeasureIndex] = value
    }

    fun reset() {
        keysObj.reset()
        valuesObj.reset()
    }

    /**
     * After this call both rows reference the same arrays, so later setters or reset on either row
     * change both; the previous arrays are no longer held by this row.
     */
    fun resetBy(row: InputRow) {
        keysObj = row.keysObj
        valuesObj = row.valuesObj
    }

    override val keys: IDimensionKeys
        get() = keysObj

    override val values: IMeasureValues
        get() = valuesObj

    override fun getDimensionName(dimensionIndex: Int): String {
        return cube.dimensions[dimensionIndex].name
    }

    /**
     * Reads the stored member position, so this dimension's key must have been set beforehand.
     */
    override fun getMemberName(dimensionIndex: Int): String {
        return cube.dimensions[dimensionIndex].members[keysObj.keys[dimensionIndex]].name
    }

    /**
     * Indexes cube.measures, so measureIndex is a position in the cube's full measure list, not a
     * slot in this row's measures.
     */
    override fun getMeasureName(measureIndex: Int): String {
        return cube.measures[measureIndex].name
    }

    /**
     * Exposes the base class's values array as keys; cube is kept only so toString can name
     * dimensions and members.
     */
    private class DimensionKeys(keys: IntArray, private val cube: Cube) : AbstractIntArrayDimensionKeys(keys) {

        val keys: IntArray
            get() = values

        fun reset() {
            values.fill(-1)
        }

        override fun toString(): String {
            return DimensionKeysBase.run { this@DimensionKeys.toString(cube.dimensions) }
        }

    }

     class MeasureValues(internal val values: Array<Any?>, private val measures: MeasureCollection) : IMeasureValues {

        override val count: Int
            get() = values.size

        /**
         * require throws IllegalArgumentException when the slot is outside 0 until count.
         */
        override fun getMeasureValue(effectiveMeasureIndex: Int): Any? {
            require(effectiveMeasureIndex in 0 until count)
            return values[effectiveMeasureIndex]
        }

        /**
         * Translates a slot of this row's collection into the measure's position; for example,
         * slot 0 of a subset may be cube measure 3.
         */
        override fun getMeasureIndex(effectiveMeasureIndex: Int): Int {
            require(effectiveMeasureIndex in 0 until count)
            return measures[effectiveMeasureIndex].position
        }

        fun reset() {
            values.fill(ignoreValue)
        }

        override fun toString(): String {
            return values.contentToString()
        }
    }

    /**
     * Formats the keys through DimensionKeysBase, then appends ", name=value" for each measure
     * slot, printing null values as "null".
     */
    override fun toString(): String {
        return with(StringBuilder()) {
            DimensionKeysBase.run { keysObj.toStringBuilder(cube.dimensions, this@with) }
            for(mIndex in 0 until valuesObj.count){
                append(", ${measures[mIndex].name}=${valuesObj.getMeasureValue(mIndex)?.toString()?:"null"}")
            }
            toString()
       }
    }

}
