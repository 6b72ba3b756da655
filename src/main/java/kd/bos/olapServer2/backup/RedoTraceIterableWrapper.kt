/*
 * Pairs a redo trace iterable with the resources that belong to it, and closing it hands off to
 * NeedCloseThings.close.
 */
package kd.bos.olapServer2.backup

import java.io.Closeable

import kd.bos.olapServer2.backup.sequenceLog.NeedCloseThings

class RedoTraceIterableWrapper(val iterable: IRedoTraceInfoIterable, private val needCloseThings : NeedCloseThings = NeedCloseThings()) : Closeable {
    override fun close() {
        needCloseThings.close()
    }

}
