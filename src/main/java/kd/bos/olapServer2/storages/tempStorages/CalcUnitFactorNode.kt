package kd.bos.olapServer2.storages.tempStorages

/**
 * A node of a factor chain: next is the index of the next node, and 0 ends the chain.
 */
class CalcUnitFactorNode(val next: Long, factorId: Int, value: Any?) : CalcUnitFactorBasicNode(factorId, value) {

    /**
     * The last node of a chain.
     */
    constructor(factorId: Int, value: Any?) : this(0L, factorId, value)

    companion object {
        val empty = CalcUnitFactorNode(0L, 0, null)
    }
}
