/*
 * Select field exposing a Long row index, which getCurrentValue returns boxed.
 */
package kd.bos.olapServer2.selects

interface IRowIndexSelectField : ISelectField {
    val current: Long
    override fun getCurrentValue(): Any? = current
}
