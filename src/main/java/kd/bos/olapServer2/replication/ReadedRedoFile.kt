/*
 * Walks redo pages from the replica context's nextReadPage while it is below nextWritePage. Each
 * call refills and returns the same ReadedRedoPage object, and the file handle is switched when
 * the page number reaches nextFileLsn.
 */
package kd.bos.olapServer2.replication

import java.nio.file.StandardOpenOption

class ReadedRedoFile(
    path: String,
    private val slaveLSNContext: SlaveLSNContext,
) : RedoFile(slaveLSNContext.nextReadPage, path, arrayOf(StandardOpenOption.READ)), Iterator<ReadedRedoPage> {
    override fun hasNext() = slaveLSNContext.nextReadPage < slaveLSNContext.nextWritePage

    private val redoPage = ReadedRedoPage()

    override fun next(): ReadedRedoPage {
        val currentPage = slaveLSNContext.nextReadPage
        if (currentPage == nextFileLsn) {
            super.switchFile()
        }
        redoPage.buffer.clear()
        fd.read(redoPage.buffer, LSNUtil.getPageStartPosition(currentPage)).also {
            redoPage.buffer.flip()
            require(it > 0)
        }
        return redoPage
    }
}
