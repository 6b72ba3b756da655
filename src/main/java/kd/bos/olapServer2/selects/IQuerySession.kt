package kd.bos.olapServer2.selects

import java.io.Closeable

/**
 * A query prepared on a cube; each reader created from it reads (a share of) the result rows.
 */
interface IQuerySession : Closeable {
    fun createReader(): IQueryReader
}
