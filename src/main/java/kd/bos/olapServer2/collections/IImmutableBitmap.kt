package kd.bos.olapServer2.collections

/**
 * A bitmap read as 64-bit words: get(i) returns the word that holds bits i*64 to i*64+63, bit k of
 * the word standing for position i*64+k.
 */
interface IImmutableBitmap {
    /**
     * 获取对应索引的64位值
     */
    operator fun get(index: Long): Long
}
