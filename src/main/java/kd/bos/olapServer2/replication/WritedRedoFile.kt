/*
 * Appends redo pages to the current redo file at the offset derived from context.nextWritePage,
 * and switches files when that file is full. The companion works out the last LSN from the
 * highest-named .redo file and compares it with the control file's recoveryEndLSN. On a mismatch
 * it either forces the control file to that LSN or throws with a command for repairing it.
 */
package kd.bos.olapServer2.replication

import java.nio.ByteBuffer
import java.nio.file.StandardOpenOption

import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.common.fileSafeConstructor
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

class WritedRedoFile(path: String, private val context: LSNContext) : RedoFile(context.nextWritePage, path, arrayOf(StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {

    fun writePage(page: RedoPage): Boolean {
        // The byte count before flip, checked against what the channel reports writing.
        val dataSize = page.buffer.position()
        page.buffer.flip()
        // If the file is shorter than the page's start offset, whole-array copies of this page,
        // with their first eight bytes set to -1, are appended until the real page can land at its
        // computed position.
        while (this.fd.size() < LSNUtil.getPageStartPosition(context.nextWritePage)) {
            val tmpBuffer = ByteBuffer.wrap(page.buffer.array().clone())
            tmpBuffer.putLong(0, -1)
            this.fd.write(tmpBuffer, this.fd.size())
        }
        val writeSize = this.fd.write(page.buffer, LSNUtil.getPageStartPosition(context.nextWritePage))
        require(writeSize == dataSize)
        // When the next page LSN equals this file's nextFileLsn, the file has no room left and
        // writing moves to a new file.
        val nextWritePage = LSNUtil.nextPageLSN(context.nextWritePage)
        if (nextWritePage == this.nextFileLsn) {
            switchFile()
        }
        return true
    }

    companion object {
        fun getRedoFileLastLSN(path: String): Long {
            // File names are compared as plain strings, so this default wins only when no larger
            // .redo name exists. In that case File.length returns 0 for a missing file.
            var maxFileName = "00_0000_0000.redo"
            val redoPathWalk = fileSafeConstructor(path).walk()
                    .maxDepth(1)
                    .filter { it.isFile }
                    .filter { it.extension == "redo" }
            redoPathWalk.forEach {
                if (it.name > maxFileName) {
                    maxFileName = it.name
                }
            }
            val lastFileName = maxFileName.substringBefore('.')
            val lastFileSize = Paths.toFile(path, maxFileName).length()
            // The LSN comes from the name prefix before the dot combined with the file's byte
            // size.
            val redoFileLastLSN = LSNUtil.getLsnByFileName(lastFileName, lastFileSize)
            return redoFileLastLSN
        }

        private fun getFixLsnCommand(redoFileLastLSN: Long): String {
            // 1. 获取服务器文件夹所在根目录路径
            // 2. 通过服务器根目录计算出控制文件所在磁盘路径
            // 3. 拼接更新LSN控制文件的命令
            val serverRootFolderPath = FileTools.getServerRootFolderPath()
            // With no known root folder, a command relative to the working directory is returned.
            if (serverRootFolderPath == null) {
                if (FileTools.isWin()) {
                    return "bin\\updateLSN.bat olap.control $redoFileLastLSN"
                }
                return "sh bin/updateLSN olap.control $redoFileLastLSN"
            }
            val serverFolderPath: String = serverRootFolderPath
            val binFolder = Paths.toFile(serverFolderPath, "bin")
            require(binFolder.exists())

            val olapControlFile = Paths.joinToFile(serverFolderPath, "database", "olap.control")
            val lsnControlFile = Paths.joinToFile(serverFolderPath, "database", "lsn.control")
            // olap.control is preferred, and lsn.control is used only when olap.control is absent.
            val controlFilePath = if (olapControlFile.exists()) olapControlFile.absolutePath else lsnControlFile.absolutePath
            return if (FileTools.isWin()) {
                "${Paths.joinToFile(binFolder.absolutePath, "tools", "updateLSN.bat").absolutePath} $controlFilePath $redoFileLastLSN"
            } else {
                "sh ${Paths.joinToFile(binFolder.absolutePath, "tools", "updateLSN").absolutePath} $controlFilePath $redoFileLastLSN"
            }
        }

        fun checkLSN(controlFilePath: String, redoPath: String, forceRecoveryLSN: Boolean) {
            val lastLsn = getRedoFileLastLSN(redoPath)
            val currentControl = OlapControlFile.readControlConfig(controlFilePath)
            // Only recoveryEndLSN is compared; the start and checkpoint LSNs are merely reported.
            if (currentControl.controlConfig.recoveryEndLSN != lastLsn) {
                if (forceRecoveryLSN) {
                    println("""
                            [WARNING] 
                            The olap server was shut down abnormally once.
                            LSN is forced to recover and restart,but there is no guarantee that the data is not damaged.
                            detail:
                                old Controlfile(${currentControl.controlConfig.recoveryStartLSN},${currentControl.controlConfig.recoveryEndLSN}, ${currentControl.controlConfig.checkPointLSN}),
                                new Controlfile($lastLsn,$lastLsn, $lastLsn).
                            [/WARNING]
                        """.trimIndent())
                    // All three LSNs are set to the last redo LSN, with a fresh ControlHead, and
                    // the control file is overwritten.
                    OlapControlFile(ControlConfig(lastLsn, lastLsn, lastLsn), ControlHead())
                            .save(controlFilePath)
                } else {
                    // Without the force flag, the mismatch stops startup with both LSNs and the
                    // repair command in the message.
                    throw Res.getRuntimeException(Res.writedRedoFileException_1, lastLsn, currentControl.controlConfig.recoveryEndLSN, getFixLsnCommand(lastLsn))
                }
            }
        }
    }
}
