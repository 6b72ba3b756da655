/*
 * Presents a parent query reader whose row advancement is delegated to a separate iterator, while
 * the selected fields still come from the parent.
 */
package kd.bos.olapServer2.query

import java.io.Closeable

import kd.bos.olapServer2.collections.IIterator
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.ISelectFieldCollection

class QueryNextProxyReader<TParent : IQueryReader, TNextProxy : IIterator>(
    private val parent :TParent,
    private val nextProxy :TNextProxy
):IQueryReader {
    override val selectFields: ISelectFieldCollection
        get() = parent.selectFields

    override fun next(): Boolean {
        return nextProxy.next()
    }

    /**
     * The parent is closed first; the iterator is closed only when it also implements Closeable.
     */
    override fun close() {
        parent.close()
        (nextProxy as? Closeable)?.close()
    }
}
