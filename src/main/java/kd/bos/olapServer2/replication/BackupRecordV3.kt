/*
 * Describes one backup record as read from JSON or a CSV row. A record whose start equals its end
 * is classified as Total, otherwise as Increment.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import org.apache.commons.csv.CSVRecord

class BackupRecordV3 @JsonCreator constructor(@JsonProperty("name") name: String,
                                              @JsonProperty("start") start: Long,
                                              @JsonProperty("end") end: Long,
                                              @JsonProperty("type") val type: BackupRecordType =
                                                      getBackupRecordType(start, end))
    : BackupRecord(name, start, end) {
    /**
     * A checkPoint of -1 keeps end. Any other checkPoint replaces end, so it also decides the
     * default type.
     */
    constructor(name: String, start: Long, end: Long, checkPoint: Long) :
            this(name, start, if (checkPoint == -1L) end else checkPoint)

    companion object {
        private fun getBackupRecordType(start: Long, end: Long): BackupRecordType {
            return if (start == end) BackupRecordType.Total else BackupRecordType.Increment
        }
    }

    /**
     * Reads columns 0 to 2 as name, start and end. A non-numeric start or end makes toLong throw.
     */
    constructor(record: CSVRecord) : this(
            record[0].toString(),
            record[1].toLong(),
            record[2].toLong()
    )
}
