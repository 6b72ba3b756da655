/*
 * Read-only Int list with Long indices and a count.
 */
package kd.bos.olapServer2.collections

interface IImmutableListInt {
    /**
     * 元素数量
     */
    val count: Long

    /**
     * 获取对应索引的值
     */
    operator fun get(index: Long): Int
    /**
     * 批量获取值
     */
    fun batchGet(start:Long,end:Long,result:IntArray){
        // The range is inclusive and result fills from slot 0: start=5,end=7 writes result[0..2],
        // so result needs end-start+1 slots.
        for ((i,j) in (start .. end).withIndex()){
            result[i] = get(j)
        }
    }
}
