package kd.bos.olapServer2.replication

/**
 * What a record keeps of the page it was read from. The values are copied, because the page's
 * buffer is reused for the next page.
 */
class RedoPageInfo(val pageLSN: Long, val timestamp: Long, val version: Int) {
    constructor(page: RedoPage) : this(page.pageLSN, page.timestamp, page.version.toInt())
}
