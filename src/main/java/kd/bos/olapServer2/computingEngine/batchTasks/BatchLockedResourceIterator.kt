/*
 * Fills the batch from a source while holding the source's monitor, so several iterators reading
 * the same source each take a whole run of items without interleaving.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

class BatchLockedResourceIterator<TOut, T: TOut, TSource: IIterator>
    (private val source: TSource,
     cacheArray: Array<T>,
     private val map: (TSource)->T)
    : AbstractBatchLockedResourceIterator<TOut, T>(cacheArray){

    override fun load(array: Array<T>, size: Int): Int =
        synchronized(source) {
            var s = 0
            while(s < size){
                if (!source.next())
                    break
                array[s++] = map(source)
            }
            s
        }
}
