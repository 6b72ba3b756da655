/*
 * Describes one old-style backup range that can be built from JSON or from a CSV row, with an
 * optional checkpoint inside the range.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty
import org.apache.commons.csv.CSVRecord

/// 旧的规则
class BackupRecordOld @JsonCreator constructor(@JsonProperty("name") name: String, @JsonProperty("start") start: Long, @JsonProperty("end") end: Long, @JsonProperty("checkPoint") checkPoint: Long = -1) : BackupRecord(name, start, end) {


    val checkPoint = checkPoint

    /**
     * Reads name, start and end from CSV columns 0 to 2, so checkPoint always stays at -1.
     */
    constructor(record: CSVRecord) : this(
        record[0].toString(),
        record[1].toLong(),
        record[2].toLong(),
    )
}
