package kd.bos.olapServer2.tools

interface IImmutableIndexMapLite<out K> {

    /**
     * Gets the index of the specified key in the map.
     */
    fun getKeyIndex(key:@UnsafeVariance K):Long
}
