package kd.bos.olapServer2.backup

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.io.Serializable

/**
 * Where a backup is written to or read from. The "type" property picks the subclass; without it
 * the backup goes directly through the request's stream.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type",
        defaultImpl = DirectFile::class)
@JsonSubTypes(
        JsonSubTypes.Type(value = DirectFile::class, name = "direct"),
        JsonSubTypes.Type(value = SMBBackupFile::class, name = "smb")
)
abstract class BackupFile : Serializable
