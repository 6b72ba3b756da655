package kd.bos.olapServer2.storages

/**
 * Maps member positions to fixed numbers and back.
 */
interface IImmutableFixedNumberMap {
    /**
     * The fixed number of position, or -1 when it has none.
     */
    fun tryGetFixedNumberByPosition(position: Int): Int

    /**
     * The position that has fixedNumber; throws when no position has it.
     */
    fun getPositionByFixedNumber(fixedNumber: Int): Int
}
