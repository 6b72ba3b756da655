/*
 * Holds the backup records as an array, as produced by the builder's build method.
 */
package kd.bos.olapServer2.replication

class BackupRecordMetadata(
    val backRecords: Array<BackupRecordV3>
) {


}
