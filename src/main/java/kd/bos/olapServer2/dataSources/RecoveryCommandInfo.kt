package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.backup.BackupFile

/**
 * Recovers the cube cubeName from a backup. source names where the backup is read from; without it
 * the backup comes with the request.
 */
class RecoveryCommandInfo @JsonCreator constructor(
    @JsonProperty("cubeName") var cubeName: String,
    @JsonProperty("source") var source: BackupFile? = null
) : CommandInfo()
