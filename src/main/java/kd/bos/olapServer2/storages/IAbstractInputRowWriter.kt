/*
 * Base for every row writer: it is closable, and force is a separate call alongside close.
 */
package kd.bos.olapServer2.storages

import java.io.Closeable

interface IAbstractInputRowWriter : Closeable {
    fun force()
}
