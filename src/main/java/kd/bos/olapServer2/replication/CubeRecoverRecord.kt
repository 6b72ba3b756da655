/*
 * Decodes a cube-recovery redo record and replays it by running a RecoveryCommandExecutor on a
 * backup file from the recovery-files folders. The body is consumed during construction: the cube
 * name, then the file name, each a one-byte length followed by that many bytes. The buffer must
 * therefore be positioned at that start, and it is advanced by the reads. The head stores the cube
 * id as a bitwise complement. A full replay renames the consumed file to cubeName_pageLsn.backup,
 * the name incremental replays look for.
 */
package kd.bos.olapServer2.replication

import java.io.FileInputStream
import java.io.FileNotFoundException
import java.nio.ByteBuffer

import kd.bos.olapServer2.backup.DirectFile
import kd.bos.olapServer2.backup.RecoveryCommandExecutor
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res

open class CubeRecoverRecord(
    /// <summary>
    /// 操作记录头
    /// </summary>
    val head: IRedoRecordHead,
    /// <summary>
    /// 操作记录体
    /// </summary>
    val body: ByteBuffer
    ): ICubeRecoverRecord {
    override val redoType: RedoType
        get() =  head.type

    /// <summary>
    /// 元数据ID (在设计上应该就是Cube的描述文件ID）
    /// </summary>
    public override val cubeId: Int
            get() =  parseCubeId()

    public override val isOlapLevel: Boolean
            get() =  true

    public override val tid: Long
            get() = head.tid

    /**
     * Declared before fileName so the two length-prefixed fields are read from the body in that
     * order.
     */
    val cubeName : String = parseCubeName()

    val fileName : String = parseFileName()

    private fun parseCubeId():Int {
        val cId = head.cubeId
        // Cube ids arrive negative; inv() maps -1 to 0 and -5 to 4. A non-negative id throws
        // IllegalArgumentException.
        require(cId < 0)
        return cId.inv()
    }

    private fun parseCubeName():String {
        // The mask turns the signed byte into 0..255, so a name holds at most 255 bytes; a zero
        // length fails the require.
        val nameLen = 0xff and body.get().toInt()
        require(nameLen > 0)
        val name = ByteBuffer.allocate(nameLen)
        body.get(name.array(), 0, nameLen)
        // Decodes with the platform default charset.
        return String(name.array())
    }

        /**
     * 文件名
     */
    fun parseFileName():String {
        // Public: calling it again reads the next bytes of the body, not the file name a second
        // time.
        val nameLen = 0xff and body.get().toInt()
        require(nameLen > 0)
        val fName = ByteBuffer.allocate(nameLen)
        body.get(fName.array(), 0, nameLen)
        return String(fName.array())
    }

    override fun recoveryCube(olapWorkspace: OlapWorkspace, redoPath : String, backupPath: String, pageLsn : Long, isIncrement : Boolean) {
        if (isIncrement){
            recoveryCubeIncrement(
                olapWorkspace,
                redoPath, backupPath, pageLsn)
            return
        }

        // Looks for the file under the redo path first, then under the backup path.
        var recoveryFilesPath = RecoveryFiles.getOrCreatePath(redoPath)
        var cubeBackupFile =
            Paths.toFile(recoveryFilesPath, fileName)
        if (!cubeBackupFile.exists())
        {
            recoveryFilesPath = RecoveryFiles.getOrCreatePath(backupPath)
            cubeBackupFile = Paths.toFile(recoveryFilesPath, fileName)
        }
        if (cubeBackupFile.exists())
        {
            RecoveryCommandExecutor(olapWorkspace, RecoveryCommandInfo(cubeName, DirectFile()), cubeName, olapWorkspace.rootPath,
                FileInputStream(cubeBackupFile), cubeId
            ).run()
            // For cube "Sales" and pageLsn 42 this gives "Sales_42.backup". An existing file of
            // that name is deleted first so the rename can succeed.
            val newName = "$cubeName" + '_' + "$pageLsn" + ".backup"
            val newBackupFile = Paths.toFile(recoveryFilesPath, newName)
            if (newBackupFile.exists()) {
                newBackupFile.delete()
            }
            if (FileTools.rename(cubeBackupFile, newName)) {
                return
            } else {
                // Reached after the restore has already run.
                throw Res.getRuntimeException("error,replay backupFile[" + cubeBackupFile.absolutePath + "] rename failed.")
            }
        }
        else{

            // Neither folder holds the original file, so an already renamed copy under the redo
            // path is replayed. FileInputStream throws FileNotFoundException if that copy is also
            // missing.
            val newName = "$cubeName" + '_' + "$pageLsn" + ".backup"
            val newBackupFile = Paths.toFile(RecoveryFiles.getOrCreatePath(redoPath), newName)
            RecoveryCommandExecutor(olapWorkspace, RecoveryCommandInfo(cubeName, DirectFile()), cubeName, olapWorkspace.rootPath,
                FileInputStream(newBackupFile), cubeId
            ).run()
        }
    }

    @Throws(FileNotFoundException::class)
    private fun recoveryCubeIncrement(olapWorkspace: OlapWorkspace,redoPath : String, backupPath: String, pageLsn : Long) {

        val newBackupName = "$cubeName" + '_' + "$pageLsn" + ".backup"
        var newBackupFile =
            Paths.toFile(RecoveryFiles.getOrCreatePath(redoPath), newBackupName)

        // Falls back to the backup path without checking again, so a file missing in both folders
        // fails when the stream is opened.
        if(!newBackupFile.exists())
        {
            newBackupFile = Paths.toFile(RecoveryFiles.getOrCreatePath(backupPath), newBackupName)
        }
        RecoveryCommandExecutor(olapWorkspace, RecoveryCommandInfo(cubeName, DirectFile()), cubeName, olapWorkspace.rootPath,
            FileInputStream(newBackupFile), cubeId
        ).run()
    }

   override fun toString() : String {
        // The string ends with a newline.
        return "cubeID: " + cubeId + ", tid: " + head.tid + ", cubeName:" + cubeName + ", fileName:" + fileName + " cubeRecover" + "\n"
    }
}
