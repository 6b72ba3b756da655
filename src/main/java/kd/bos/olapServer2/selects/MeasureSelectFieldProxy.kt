/*
 * Exposes a measure select field through a proxy, reading the current value from the real field it
 * wraps.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.metadata.Measure

internal class MeasureSelectFieldProxy(val dimension: Measure, realField: IMeasureSelectField) : SelectFieldProxy<IMeasureSelectField>(realField), IMeasureSelectField {
    override val current: Any?
        get() {
            return realField.current
        }
}
