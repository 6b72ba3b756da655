/*
 * An iterable set of factors, found by alias name or by override data.
 */
package kd.bos.olapServer2.computingEngine

interface IFactorCollection : Iterable<Factor> {
    fun getFactor(name: String): Factor
    fun getFactor(data: OverrideData): Factor
    val disableBroadcastFactors : List<Factor>?
}
