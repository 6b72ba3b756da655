package kd.bos.olapServer2.selects

/**
 * Writes the current value of field to the output of a query writer.
 */
interface ISelectFieldWriter {
    val field: ISelectField

    fun write()
}
