/*
 * Pairs a cube name with its partition backup records; toString joins each record's JSON form.
 */
package kd.bos.olapServer2.replication

class PBackupRecordMetadata(val cubeName: String, val partitionBackupRecords: Array<PBackupRecord>) {
    override fun toString(): String {
        return "cubeName: ${cubeName}, partitionBackupRecords: ${partitionBackupRecords.joinToString()}"
    }
}
