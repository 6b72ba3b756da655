package kd.bos.olapServer2.collections

/**
 * An IIterator that exposes the element it stands on. current is valid only after next returned
 * true.
 */
interface IReferenceIterator<out T> : IIterator {
    /**
     * 当前元素
     */
    val current: T
}
