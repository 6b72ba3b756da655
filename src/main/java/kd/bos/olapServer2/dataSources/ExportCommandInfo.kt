package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.backup.BackupFile

/**
 * Exports the cube of the session to target.
 */
class ExportCommandInfo @JsonCreator constructor(@JsonProperty("target") var target: BackupFile) : CommandInfo()
