/*
 * Treats one directory as a container of log files. Each name with the strategy prefix becomes a
 * 7z, V1 or V2 file entry, chosen by its suffix. Start, end and dates come from the first and last
 * child, so an empty or unlistable directory reports 0 and null.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.time.LocalDate

class SeqLogDirectoryEntry(
    strategy: SeqLogNameStrategy,
    val rootPath: File,
) : SeqLogContainerEntry<SeqLogEntry>(strategy, null) {
    override val start: Long
        get() = getEntries().firstOrNull()?.start ?: 0L

    override val end: Long
        get() = getEntries().lastOrNull()?.end ?: 0L

    override val startTime: LocalDate?
        get() = getEntries().firstOrNull()?.startTime

    override val endTime: LocalDate?
        get() = getEntries().lastOrNull()?.endTime

    /**
     * Turns false once listing the directory returns null and is never reset here, so a parent
     * container's periodic prune drops this entry.
     */
    private var _exists = true;
    override fun exists(): Boolean {
        return _exists
    }

    override fun getEntriesCore(): Array<SeqLogEntry> {
        return mutableListOf<SeqLogEntry>().also { result ->
            files()?.forEach {
                // The zip suffix is tested first, so a name matching several suffixes takes the
                // earliest; prefixed names matching none are skipped.
                when {
                    it.name.startsWith(strategy.prefix) -> when {
                        it.name.endsWith(strategy.zipSuffix) -> result.add(SeqLog7zEntry(strategy, it))
                        it.name.endsWith(strategy.fileSuffix) -> result.add(SeqLogV1FileEntry(strategy, it))
                        it.name.endsWith(strategy.fileSuffix2) -> result.add(SeqLogV2FileEntry(strategy, it))
                    }
                }
            }
        }.toTypedArray()
    }

    private fun files(): Array<File>? {
        val files = rootPath.listFiles()
        if (files == null) {
            _exists = false
        }
        return files
    }

    fun autoMkdir() {
        if (!rootPath.exists()) {
            rootPath.mkdirs()
        }
    }
}
