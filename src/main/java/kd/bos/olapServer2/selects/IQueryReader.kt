package kd.bos.olapServer2.selects

import java.io.Closeable

import kd.bos.olapServer2.collections.IIterator

/**
 * Moves through the rows of a query result; after next returned true the select fields read the
 * current row.
 */
interface IQueryReader : IIterator, Closeable {
    val selectFields: ISelectFieldCollection
}
