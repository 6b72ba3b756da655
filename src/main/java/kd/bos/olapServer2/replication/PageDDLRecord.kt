/*
 * Ties a DDL record to its start and end redo pages; the short constructor uses the start page for
 * both.
 */
package kd.bos.olapServer2.replication

class PageDDLRecord(
    val startPage: RedoPageInfo,
    val endPageInfo: RedoPageInfo,
    var record: IDDLRecord,
) {
    constructor(startPage: RedoPageInfo, record: IDDLRecord) : this(startPage, startPage, record)
}
