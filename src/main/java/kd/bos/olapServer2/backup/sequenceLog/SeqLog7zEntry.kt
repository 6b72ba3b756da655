/*
 * Presents one 7z archive file as a container of item entries, one for each distinct entry name
 * inside it. Existence is kept in a flag that starts true and is only cleared when opening the
 * archive throws NoSuchFileException or a delete succeeds.
 */
package kd.bos.olapServer2.backup.sequenceLog

import java.io.File
import java.nio.file.NoSuchFileException
import org.apache.commons.compress.archivers.sevenz.SevenZFile

class SeqLog7zEntry(strategy: SeqLogNameStrategy, val file: File)
    : SeqLogContainerEntry<SeqLog7zItemEntry>(strategy, file.name) {

    private var _exists = true

    override fun getEntriesCore(): Array<SeqLog7zItemEntry> {
        val result = ArrayList<SeqLog7zItemEntry> ()
        createSevenZFile().use {
            it.entries.forEach { elem ->
                result.add(SeqLog7zItemEntry(strategy, this@SeqLog7zEntry, elem.name))
            }
        }
        // Duplicate entry names collapse to their first occurrence.
        return result.distinctBy { p -> p.name }.toTypedArray()
    }

    override fun exists(): Boolean
            = _exists

    fun createSevenZFile(): SevenZFile {
        return try {
            SevenZFile(file)
        }
        catch(e: NoSuchFileException){
            _exists = false
            throw e
        }
    }

    override fun toString()
            = "[$start,$end]${file.name}"

    override fun delete() {
        if(file.delete())
            _exists = false
    }
}
