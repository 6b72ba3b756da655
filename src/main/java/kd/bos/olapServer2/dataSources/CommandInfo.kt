/*
 * Base type for all commands, serialized polymorphically by Jackson. Each subclass is written with
 * a "type" property whose registered name, such as "select.v3" or "backup.v1", picks the concrete
 * class when the JSON is read back. Several names differ only in their version suffix and map to
 * separate classes. toString renders the command as JSON through JsonHelper.mapper.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.io.Serializable

import kd.bos.olapServer2.tools.JsonHelper

/**
 * The type id is a property inside the JSON object. Jackson rejects a payload that lacks it or
 * names an unregistered type.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = SelectCommandInfoV1::class, name = "select.v1"),
        JsonSubTypes.Type(value = SelectCommandInfo::class, name = "select.v3"),
        JsonSubTypes.Type(value = DistinctSelectCommandInfo::class, name = "distinctSelect.v1"),
        JsonSubTypes.Type(value = StandardDistinctSelectCommandInfo::class, name = "distinctSelect.v2"),
        JsonSubTypes.Type(value = SaveCommandInfoV1::class, name = "save.v1"),
        JsonSubTypes.Type(value = SaveCommandInfoV2::class, name = "save.v2"),
        JsonSubTypes.Type(value = SaveCommandInfo::class, name = "save.v3"),
        JsonSubTypes.Type(value = MetadataCommandInfo::class, name = "updateMetadata.v1"),
        JsonSubTypes.Type(value = ComputingCommandInfo::class, name = "computing.v1"),
        JsonSubTypes.Type(value = BackupCommandInfo::class, name = "backup.v1"),
        JsonSubTypes.Type(value = TimeBackupCommandInfo::class, name = "timeBackup.v1"),
        JsonSubTypes.Type(value = RecoveryCommandInfo::class, name = "recovery.v1"),
        JsonSubTypes.Type(value = FunctionCommandInfo::class, name = "function.v1"),
        JsonSubTypes.Type(value = ExportCommandInfo::class, name = "export.v1"),
        JsonSubTypes.Type(value = ImportCommandInfo::class, name = "import.v1"),
        JsonSubTypes.Type(value = BatchCommandInfo::class, name = "batch.v1")
)
abstract class CommandInfo :Serializable {
    public override fun toString(): String {
        // Any exception during serialization falls back to Object.toString, so toString does not
        // throw on serialization errors.
        return try {
            JsonHelper.mapper.writeValueAsString(this)
        } catch (ex: Exception) {
            super.toString()
        }

    }
}
