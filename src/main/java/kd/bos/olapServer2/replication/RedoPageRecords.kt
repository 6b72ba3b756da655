/*
 * Groups one page's redo records with that page's LSN and timestamp.
 */
package kd.bos.olapServer2.replication

class RedoPageRecords(val lsn: Long, val timeStamp: Long, val records: MutableList<RedoRecordWithPage>)
