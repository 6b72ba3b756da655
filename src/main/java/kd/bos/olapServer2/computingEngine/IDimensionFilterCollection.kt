package kd.bos.olapServer2.computingEngine

/**
 * 维度范围：维度过滤器集合或覆盖数据，二者可以求交集（见 and）。
 */
interface IDimensionFilterCollection {
    /**
     * 范围为空时，没有任何维度键落在其中。
     */
    fun isEmptyScope(): Boolean
}
