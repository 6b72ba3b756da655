package kd.bos.olapServer2.backup

import java.io.InputStream

/**
 * Forwards reads but ignores close, so closing this wrapper leaves the delegate open for further
 * use.
 */
class NonClosingInputStream(private val delegate: InputStream) : InputStream() {

    override fun read(): Int {
        return delegate.read()
    }

    override fun read(b: ByteArray): Int {
        return delegate.read(b)
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        return delegate.read(b, off, len)
    }

    override fun skip(n: Long): Long {
        return delegate.skip(n)
    }

    override fun available(): Int {
        return delegate.available()
    }

    override fun close() {
        // Do nothing
    }
}
