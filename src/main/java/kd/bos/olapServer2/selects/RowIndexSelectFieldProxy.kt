/*
 * Row index proxy that reports the wrapped field's current row index.
 */
package kd.bos.olapServer2.selects

internal class RowIndexSelectFieldProxy(realField: IRowIndexSelectField) : SelectFieldProxy<IRowIndexSelectField>(realField), IRowIndexSelectField {
    public override val current: Long get() = realField.current
}
