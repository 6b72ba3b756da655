/*
 * Holds a backup's version and name together with its file path and relative path.
 */
package kd.bos.olapServer2.replication

import java.nio.file.Path

class ReferencePBackup (
        val version: Long,
        val name: String,
        val filePath: Path,
        val relativePath: String
)
