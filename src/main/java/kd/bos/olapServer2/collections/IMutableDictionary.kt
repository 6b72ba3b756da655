/*
 * Writable dictionary whose shorter addOrUpdate overloads all call the four-argument form, passing
 * null for any omitted strategy or observer; implementers must supply that form.
 */
package kd.bos.olapServer2.collections

interface IMutableDictionary<TKey,TElement>: IImmutableDictionaryEx<TKey, TElement> {
    /**
     * 添加或更新一个值
     */
    fun addOrUpdate(key:TKey,value:TElement):Long{
        return addOrUpdate(key,value,null,null)
    }
    fun addOrUpdate(key:TKey,value:TElement,strategy:IAddOrUpdateStrategy<TElement>):Long{
        return addOrUpdate(key,value,strategy,null)
    }
    fun addOrUpdate(key:TKey,value:TElement,strategy:IAddOrUpdateStrategy<TElement>?,
                    dataObserver: IMutableDictionaryObserver<TKey, TElement>?):Long
}
