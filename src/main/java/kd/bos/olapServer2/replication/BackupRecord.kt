/*
 * JSON-mapped backup record: a name with start and end Long values under the same property names.
 */
package kd.bos.olapServer2.replication

import com.fasterxml.jackson.annotation.JsonProperty

open class BackupRecord(
    @JsonProperty("name")
    val name: String,
    @JsonProperty("start")
    val start: Long,
    @JsonProperty("end")
    val end: Long
) {

}
