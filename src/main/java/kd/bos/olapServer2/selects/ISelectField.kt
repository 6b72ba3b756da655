package kd.bos.olapServer2.selects

/**
 * A column of a query result; getCurrentValue reads its value in the reader's current row.
 */
interface ISelectField {
    val name: String

    fun getCurrentValue(): Any?
}
