package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonProperty

import kd.bos.olapServer2.backup.BackupFile

/**
 * Imports the cube of the session from source, as an ExportCommandInfo wrote it.
 */
class ImportCommandInfo @JsonCreator constructor(@JsonProperty("source") var source: BackupFile) : CommandInfo()
