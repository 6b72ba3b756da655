/*
 * Passes writes and flushes to the wrapped stream but ignores close, so closing this wrapper
 * leaves the underlying stream open.
 */
package kd.bos.olapServer2.backup

import java.io.OutputStream

class NonClosingOutputStream(private val delegate: OutputStream) : OutputStream() {

    override fun write(b: Int) {
        delegate.write(b)
    }

    override fun write(b: ByteArray) {
        delegate.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        delegate.write(b, off, len)
    }

    override fun flush() {
        delegate.flush()
    }

    override fun close() {
        // Do nothing
    }
}
