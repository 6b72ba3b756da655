package kd.bos.olapServer2.collections

/**
 * A forward-only cursor. next moves to the following element and returns false once the source is
 * exhausted; what the current element is depends on the implementation.
 */
fun interface IIterator {
    /**
     * 移动到下一个元素
     * @return true:存在下一个元素, false:已经结束
     */
    operator fun next(): Boolean
}
