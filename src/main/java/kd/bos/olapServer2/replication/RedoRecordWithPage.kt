package kd.bos.olapServer2.replication

/**
 * A redo record with the pages it spans: a record split over pages starts on startPage and ends
 * on endPageInfo.
 */
class RedoRecordWithPage(
    val startPage: RedoPageInfo,
    val endPageInfo: RedoPageInfo,
    val record: IRedoRecord
) {
    constructor(startPage: RedoPageInfo, record: IRedoRecord) : this(startPage, startPage, record)
}
