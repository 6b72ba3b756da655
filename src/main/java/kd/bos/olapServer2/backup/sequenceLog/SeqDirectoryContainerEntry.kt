/*
 * Wraps a main log directory and an optional archive directory as one container of sequence log
 * entries. Its range and dates come from the first and last results of getEntries(). When an
 * archive directory is given, both directories must exist.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.time.LocalDate

abstract class SeqDirectoryContainerEntry(strategy: SeqLogNameStrategy, rootPath: File, archiveDir: File?) : SeqLogContainerEntry<SeqLogEntry>(strategy, null){

    val logDir = SeqLogDirectoryEntry(strategy, rootPath)

    val archiveLogDir: SeqLogDirectoryEntry? =
        if(archiveDir != null) SeqLogDirectoryEntry(strategy, archiveDir) else null

    override fun exists() =
        if(archiveLogDir != null) logDir.exists() && archiveLogDir.exists() else logDir.exists()

    /**
     * With no entries, start and end fall back to 0 and the dates become null.
     */
    override val start: Long
        get() = getEntries().firstOrNull()?.start ?: 0

    override val end: Long
        get() = getEntries().lastOrNull()?.end ?: 0

    override val startTime: LocalDate?
        get() = getEntries().firstOrNull()?.startTime

    override val endTime: LocalDate?
        get() = getEntries().lastOrNull()?.endTime
}
