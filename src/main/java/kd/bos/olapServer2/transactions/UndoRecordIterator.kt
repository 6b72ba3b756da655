/*
 * Adapts a TraceUndoPageReader to a Kotlin Iterator of RedoPageRecords.
 */
package kd.bos.olapServer2.transactions

import java.util.NoSuchElementException
import kd.bos.olapServer2.replication.RedoPageRecords
import kd.bos.olapServer2.replication.TraceUndoPageReader

internal class UndoRecordIterator(
    private val recordReader: TraceUndoPageReader
) : Iterator<RedoPageRecords> {
    private var _current: RedoPageRecords? = null

    override fun hasNext(): Boolean {
        // Each hasNext call advances the reader, so one hasNext goes with one next.
        return if(recordReader.next())  {
           _current = recordReader.current;
            true;
        } else false;
    }


    override fun next() : RedoPageRecords {
        // next does not advance the reader and returns the page cached by hasNext, throwing only
        // if hasNext never found a page.
        return _current ?: throw NoSuchElementException()
    }
}
