package kd.bos.olapServer2.collections

/**
 * A read-only set of bits with Int indexes from 0 until size.
 */
interface IImmutableBitSet {
    /**
     * 位数量
     */
    val size: Int

    /**
     * 获取对应索引的位
     */
    operator fun get(index: Int): Boolean
}
