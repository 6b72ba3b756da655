/*
 * Manages a scratch folder for rebuilding a cube. createTempPath makes a new directory under the
 * context's temp folder, or under rootPath if there is none, and records its path. copyToTemp
 * copies named entries from the cube folder into that directory, so createTempPath must run first.
 * moveFiles moves the cube's current files into a "##" backup folder, moves the scratch content
 * into the cube folder, and then records the backup path. As a result, close deletes the backup
 * folder after a swap, or the scratch folder if no swap happened.
 */
package kd.bos.olapServer2.metadata

import java.io.Closeable
import java.nio.file.Files

import kd.bos.olapServer2.common.ITempFolder
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools

class ReBuilderFolder(private val rootPath: String, private val sourceCubeName: String) : Closeable {

    fun createTempPath(): String {
        val context = OlapContext.tryGetContext(ITempFolder::class.java)
        val dir = context?.tempFolder?.absolutePath ?: rootPath
        return Files.createTempDirectory(Paths.get(dir), "").toAbsolutePath().toString().also {
            _tempPath = it
        }
    }

    fun copyToTemp(fileNames: List<String>) {
        // An empty path means createTempPath has not run, so this throws IllegalArgumentException.
        require(_tempPath.isNotEmpty())
        val path = Paths.get(rootPath, sourceCubeName).toAbsolutePath().toString()
        for (fileName in fileNames) {
            Paths.toFile(path, fileName).copyRecursively(Paths.toFile(_tempPath, fileName))
        }
    }

    // Moves the current cube files into a "##" backup folder, then moves the temp folder's content into the cube folder.
    fun moveFiles(doNotMoveFiles: Set<String> = emptySet()) {
        val sourcePath = Paths.toFile(rootPath, sourceCubeName)
        val context = OlapContext.tryGetContext(ITempFolder::class.java)
        val dir = context?.tempFolder?.absolutePath ?: rootPath
        val destPath = Paths.toFile(dir, "##$sourceCubeName")

        val doNotMoveFiles2 = doNotMoveFiles.toMutableSet()
        // transaction.log always stays in the cube folder. So does any plain file that
        // isRetainFile matches, such as "commands1.log2" or "rollback.log.1".
        doNotMoveFiles2.add("transaction.log")

        // listFiles gives null when the cube path is not a readable directory, and then only the
        // caller's set plus transaction.log are excluded.
        sourcePath.listFiles()?.forEach {
            val fileName = it.name
            if (it.isFile && isRetainFile(fileName)) {
                doNotMoveFiles2.add(fileName)
            }
        }

        FileTools.moveDir(sourcePath, destPath, doNotMoveFiles2, true)

        // The scratch folder's content becomes the new cube folder content, so copyToTemp plus the
        // rebuild output must already be complete.
        FileTools.moveDir(fileSafeConstructor(_tempPath), sourcePath, emptySet(), true)
        // Pointing at the backup makes close remove the old cube files instead of the now-emptied
        // scratch folder.
        _tempPath = destPath.absolutePath
    }

    private fun isRetainFile(fileName: String): Boolean {
        return isTransactionFile(fileName)
                || isOldTransactionFile(fileName)
                || isOldCubeJson(fileName)
                || isRollbackFile(fileName)
    }

    private fun isOldCubeJson(fileName: String): Boolean {
        return fileName.startsWith("cube.json.old")
    }

    private fun isOldTransactionFile(fileName: String): Boolean {
        return fileName.startsWith("transaction_") && fileName.endsWith(".log.zip")
    }

    private fun isTransactionFile(fileName: String): Boolean {
        return fileName.startsWith("commands")
                && (fileName.endsWith(".log") || fileName.endsWith(".log2") || fileName.endsWith(".logz"))
    }

    private fun isRollbackFile(fileName: String): Boolean {
        return fileName.startsWith("rollback.log")
    }

    /**
     * Empty until createTempPath runs. An empty value tells close there is nothing to delete.
     */
    private var _tempPath = ""


    override fun close() {
        if (_tempPath.isNotEmpty()) {
            val result = fileSafeConstructor(_tempPath).deleteRecursively()
            // A partial deletion fails the close with IllegalArgumentException.
            require(result)
        }
    }
}
