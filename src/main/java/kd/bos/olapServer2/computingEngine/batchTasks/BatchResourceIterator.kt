/*
 * Refills the batch cache from a source without locking. It either uses a caller's bulk load
 * function or steps the source and maps each position, and the chosen constructor sets exactly one
 * of the two.
 */
package kd.bos.olapServer2.computingEngine.batchTasks

import kd.bos.olapServer2.collections.IIterator

class BatchResourceIterator<TOut, T:TOut, TSource: IIterator>
    : AbstractBatchLockedResourceIterator<TOut, T>
{
    private val source: TSource
    private val loadFunc : ((TSource, Array<T>, Int)-> Int)?
    private val map : ((TSource)->T)?

    constructor(source: TSource,
                cacheArray: Array<T>,
                loadFunc : (TSource, Array<T>, Int)-> Int)
    : super(cacheArray)
    {
        this.source = source
        this.loadFunc = loadFunc
        map = null
    }

    constructor(source: TSource,
                cacheArray: Array<T>,
                map : (TSource)->T)
    : super(cacheArray)
    {
        this.source = source
        loadFunc = null
        this.map = map
    }

    /**
     * The bulk function wins when present, and its return value is taken as the count filled, so
     * zero ends iteration. Neither constructor leaves both null, so the final throw is not reached
     * through them.
     */
    override fun load(array: Array<T>, size: Int): Int {
        val loadf = loadFunc
        if (loadf != null)
            return loadf(source, array, size)
        val mapf = map
        if (mapf != null){
            var s = 0
            while(s < size){
                if (!source.next())
                    break
                array[s++] = mapf(source)
            }
            return s
        }
        throw RuntimeException()
    }
}
