/*
 * Measure select field that carries only a name; reading its current value throws
 * NotSupportedException.
 */
package kd.bos.olapServer2.selects

import kd.bos.olapServer2.common.NotSupportedException

class EmptyMeasureSelectField(private val measureName: String) : IMeasureSelectField {
    override val name: String
        get() = measureName

    override val current: Any
        get() = throw NotSupportedException()
}
