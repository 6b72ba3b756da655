package kd.bos.olapServer2.dataEntities

/**
 * One row to be written: a member position per dimension and a value per measure.
 */
interface IInputRow {
    val keys: IDimensionKeys

    val values: IMeasureValues

    fun setDimensionValue(dimensionName: String, memberName: String)

    fun setDimensionValue(dimensionIndex: Int, memberIndex: Int)

    fun setMeasureValue(measureName: String, value: Any?)

    fun getDimensionName(dimensionIndex: Int): String

    fun getMemberName(dimensionIndex: Int): String

    fun getMeasureName(measureIndex: Int): String
}
