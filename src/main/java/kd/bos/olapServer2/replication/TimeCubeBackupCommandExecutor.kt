/*
 * Runs a point-in-time cube backup command. It rejects a requested time later than now and reads
 * the backup and redo paths from the current node's configuration. It parses the comma-separated
 * ignoreIds into transaction ids, then runs TimeCubeBackup inside use, so its temp directory is
 * removed whether backup() finishes or throws.
 */
package kd.bos.olapServer2.replication

import java.io.OutputStream

import kd.bos.olapServer2.common.OlapRuntimeException
import kd.bos.olapServer2.dataSources.TimeBackupCommandInfo
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.tools.Res

class TimeCubeBackupCommandExecutor(private val replicationWorkspace: ReplicationWorkspace,private val cubeName:String,private val  commandInfo:TimeBackupCommandInfo,private val outputStream: OutputStream) {
    fun run(){
        checkTime()
        val nodeConf = replicationWorkspace.currentNode.conf._node
        val backupPath = nodeConf.backupPath
        val redoPath = nodeConf.redoPath
        val ignoreTidSet = try {
            // An empty string gives an empty set and "12,15" gives {12, 15}; a blank or
            // non-numeric part, such as a trailing comma, fails toLong and is rethrown with the
            // raw text.
            if (commandInfo.ignoreIds.isNotEmpty()) commandInfo.ignoreIds.split(",").map { it.toLong() }.toHashSet() else hashSetOf()
        }catch (ex:Exception){
            throw OlapRuntimeException("time backup error,ignoreIds[${commandInfo.ignoreIds}] parse failed.")
        }
        TimeCubeBackup(replicationWorkspace,backupPath,redoPath,cubeName,commandInfo.time,ignoreTidSet,outputStream).use {
            it.backup()
        }
    }

    private fun checkTime() {
        val currentTime = System.currentTimeMillis()
        val commandTime = commandInfo.time
        // A time equal to now passes; only a strictly later time is rejected.
        if(commandTime>currentTime){
            throw Res.getRuntimeException(Res.timeCubeBackupCommandExecutorException_1,TimeUtil.toDateString(commandInfo.time,TimeUtil.timeSdf),TimeUtil.toDateString(currentTime,TimeUtil.timeSdf))
        }
    }
}
