/*
 * Chains a series of query readers, taken from a source iterator, into one reader. FlatMapIterator
 * is given transform to turn each source position into an inner reader. transform closes the
 * reader held before and points each proxy field at the matching field of the new reader, after
 * passing that field through transField. The proxy objects returned by selectFields stay the same
 * across switches; only their realField changes.
 */
package kd.bos.olapServer2.query

import kd.bos.olapServer2.collections.IReferenceIterator
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.computingEngine.batchTasks.FlatMapIterator
import kd.bos.olapServer2.selects.DimensionSelectFieldProxy
import kd.bos.olapServer2.selects.IDimensionSelectField
import kd.bos.olapServer2.selects.IMeasureSelectField
import kd.bos.olapServer2.selects.IQueryReader
import kd.bos.olapServer2.selects.IRowIndexSelectField
import kd.bos.olapServer2.selects.ISelectField
import kd.bos.olapServer2.selects.ISelectFieldCollection
import kd.bos.olapServer2.selects.MeasureSelectFieldProxy
import kd.bos.olapServer2.selects.Query
import kd.bos.olapServer2.selects.RowIndexSelectFieldProxy
import kd.bos.olapServer2.selects.SelectFieldCollection

class FlatMapQueryReader<TSource : IReferenceIterator<out TTarget>,
        TTarget : IQueryReader>
(query: Query, source: TSource, private val transField: (IQueryReader, ISelectField) -> ISelectField) : IQueryReader {
    /**
     * Built once from the query; each reader switch rebinds these proxies rather than replacing
     * them.
     */
    private val _selectProxyFields = SelectFieldCollection.createSandboxProxySelectFields(query);
    private val _flatItr = FlatMapIterator<TSource, TTarget>(source, ::transform)
    override fun next(): Boolean {
        return _flatItr.next()
    }

    // Closes the previous reader and rebinds the proxy fields to the next reader's fields.
    private fun transform(src: TSource): TTarget {
        // If no reader is held yet, the null check skips the close.
        _flatItr.getTargetWithNull()?.close()
        val reader = src.current
        val readerSelectFields = reader.selectFields
        for (it in _selectProxyFields) {
            when (it) {
                is DimensionSelectFieldProxy -> {
                    // Fields are matched by name; the cast throws ClassCastException if transField
                    // returns a field of another kind.
                    val srcField = readerSelectFields[it.name]
                    it.realField = transField(reader, srcField) as IDimensionSelectField
                }
                is MeasureSelectFieldProxy -> {
                    val src = readerSelectFields[it.name]
                    it.realField = transField(reader, src) as IMeasureSelectField
                }
                is RowIndexSelectFieldProxy -> {
                    val src = readerSelectFields[it.name]
                    it.realField = transField(reader, src) as IRowIndexSelectField
                }
                else -> {
                    // Any proxy kind other than dimension, measure or row index stops the switch
                    // with NotSupportedException.
                    throw NotSupportedException()
                }
            }
        }
        return reader;
    }

    override val selectFields: ISelectFieldCollection
        get() = _selectProxyFields

    override fun close() {
        // Only the reader held at this moment is closed; earlier ones were closed by transform as
        // each switch happened.
        _flatItr.getTargetWithNull()?.close()
    }


}
