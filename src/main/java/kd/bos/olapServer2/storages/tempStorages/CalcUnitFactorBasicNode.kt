package kd.bos.olapServer2.storages.tempStorages

/**
 * A factor id with its value.
 */
open class CalcUnitFactorBasicNode(val factorId: Int, val value: Any?) {
    companion object {
        val empty = CalcUnitFactorBasicNode(0, null)
    }
}
