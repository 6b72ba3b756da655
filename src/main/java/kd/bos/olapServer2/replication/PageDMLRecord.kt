/*
 * Ties a DML record to its start and end redo pages; the short constructor uses the start page for
 * both.
 */
package kd.bos.olapServer2.replication

class PageDMLRecord(
    val startPage: RedoPageInfo,
    val endPageInfo: RedoPageInfo,
    var record: IDMLRecord,
) {
    constructor(startPage: RedoPageInfo, record: IDMLRecord) : this(startPage, startPage, record)

}
