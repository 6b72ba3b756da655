package kd.bos.olapServer2.collections

/**
 * An IIterator over primitive longs. current is valid only after next returned true.
 */
interface ILongIterator : IIterator {
    /**
     * 当前值
     */
    val current: Long
}
