/*
 * Select field for a measure, whose current value, possibly null, getCurrentValue returns
 * unchanged.
 */
package kd.bos.olapServer2.selects

interface IMeasureSelectField : ISelectField {
    val current: Any?
    override fun getCurrentValue(): Any? {
        return current
    }
}
