/*
 * Combines the entries of the live log directory with those of an optional archive directory into
 * one child list.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import kd.bos.olapServer2.common.fileSafeConstructor

class SeqLogDirectoryContainerEntry : SeqDirectoryContainerEntry {
    constructor(strategy: SeqLogNameStrategy, rootPath: File, archiveDir: File?) : super(strategy,rootPath,archiveDir)

    constructor(strategy: SeqLogNameStrategy, rootPath: String, archiveDir: String?) : this(
        strategy,
        rootPath.fileSafeConstructor(),
        archiveDir?.fileSafeConstructor()
    )

    override fun getEntriesCore(): Array<SeqLogEntry> {
        val logs = logDir.getEntries()
        val archiveLogs = archiveLogDir?.getEntries()
        // Live entries come first and archive entries follow; with no archive directory, only the
        // live entries are returned.
        return if (archiveLogs != null) logs + archiveLogs else logs

    }

    fun autoMkArchiveDir() {
        archiveLogDir?.autoMkdir()
    }
}
