/*
 * Reads the records of one named entry inside a parent 7z archive, either as a Flow or as a
 * Sequence. Each read reopens the archive through parent.createSevenZFile() and scans its entries
 * by name. It throws IllegalArgumentException when the name is absent.
 */
package kd.bos.olapServer2.backup.sequenceLog

import kotlin.io.use
import kotlin.sequences.Sequence
import kotlin.sequences.sequence
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flow

class SeqLog7zItemEntry(strategy: SeqLogNameStrategy, private val parent: SeqLog7zEntry, private val entryName: String )
    : SeqLogEntry(strategy, entryName) {
    override suspend fun <T> read(
        entryFilter: ISeqLogFilter<in T>,
        reader: ISeqLogRecordReader<out T>
    ): Flow<T>
        = if(entryFilter.matchEntry(this) && parent.exists())
            flow {
                parent.createSevenZFile().use { sevenZFile ->
                    val entry = sevenZFile.entries.firstOrNull { po -> po.name == entryName }
                    if (entry == null)
                        throw IllegalArgumentException("can find $entryName in ${parent.file}")
                    else
                        sevenZFile.getInputStream(entry).use { stream ->
                            val flow = stream.toRecords(entryName, entryFilter, reader)
                            emitAll(flow)
                        }
                }
            }
        else emptyFlow()

    override fun <T> readAsSequence(
        entryFilter: ISeqLogFilter<in T>,
        reader: ISeqLogRecordReader<out T>,
        needCloseThings: NeedCloseThings,
        isPositive: Boolean
    ): Sequence<T>
            = if (parent.exists())
        sequence {
            val sevenZFile = parent.createSevenZFile()
            // Registering the archive lets the caller close it if iteration stops early, because
            // the finally blocks run only when the sequence finishes or throws.
            needCloseThings.add(sevenZFile)
            try {
                val entry = sevenZFile.entries.firstOrNull { po -> po.name == entryName }
                if (entry == null)
                    throw IllegalArgumentException("can find $entryName in ${parent.file}")
                else {
                    val inputStream = sevenZFile.getInputStream(entry)
                    needCloseThings.add(inputStream)
                    try {
                        val records =
                            inputStream.toRecordsAsSequence(entryName, entryFilter, reader)
                        yieldAll(records)
                    } finally {
                        inputStream.close()
                        // Removing a resource after closing it leaves only open resources in
                        // needCloseThings.
                        needCloseThings.remove(inputStream)
                    }
                }
            }
            finally {
                sevenZFile.close()
                needCloseThings.remove(sevenZFile)
            }
        }
    else createThrowingEmptySequence(parent.file.absolutePath)

    override fun exists()
            = parent.exists()
}
