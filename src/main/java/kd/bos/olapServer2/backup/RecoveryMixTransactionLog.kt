/*
 * Rebuilds a cube that must not yet exist, by optionally restoring a backup snapshot and then
 * replaying the command transaction log from the version after that snapshot. rebuildCube fixes
 * the start version, gathers the ids of rolled-back transactions, and blocks on a flow of log
 * records. rebuildCubeByLog parses each record's JSON header line, skips rolled-back ids and hands
 * the rest of the record to executeCmd, which dispatches on the command type. When OlapContext
 * holds an Array<Any>, progress and errors are reported through its slots: 0 start version, 1 end
 * version, 2 current record id, 3 an error message queue.
 */
package kd.bos.olapServer2.backup

import java.io.BufferedReader
import java.io.DataInputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.Date
import java.util.concurrent.ConcurrentLinkedQueue

import kd.bos.olapServer2.backup.sequenceLog.AbstractSeqLogger
import kd.bos.olapServer2.backup.sequenceLog.CommandLogRecord
import kd.bos.olapServer2.backup.sequenceLog.RollbackLogEntry
import kd.bos.olapServer2.backup.sequenceLog.SeqLogDirectoryContainerEntry
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.OlapContext
import kd.bos.olapServer2.computingEngine.ComputingCommandExecutor
import kd.bos.olapServer2.dataSources.CommandInfo
import kd.bos.olapServer2.dataSources.ComputingCommandInfo
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.dataSources.SaveCommandInfo
import kd.bos.olapServer2.metadata.CubeCreateMetadataCommand
import kd.bos.olapServer2.metadata.MetadataCommandExecutor
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.storages.SaveCommandExecutor
import kd.bos.olapServer2.tools.JsonHelper
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.transactions.TransactionManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.runBlocking

class RecoveryMixTransactionLog(
    private val olapWorkspace: OlapWorkspace, private val cubeName: String,
    private val rootPath: String, private val inputStream: InputStream?, private val logRootPath: String,
    private val archiveLogPath: String?, private val logPrefix: String = "commands"
) {
    fun rebuildCube(stopWhenError: Boolean = true) {
        // Refuses to run if a cube with this name is already registered in the workspace.
        if (olapWorkspace.tryGet(cubeName) != null) throw Res.getRuntimeException(Res.recoveryMixTransactionLogException_5, cubeName)
        var startVersion = 1L
        // Without a snapshot stream, the log is replayed from version 1, so the log must hold the
        // cube's whole history, including its create command.
        if (inputStream != null) {
            inputStream.use { inputStream ->
                RecoveryCommandExecutor(
                    olapWorkspace,
                    RecoveryCommandInfo(cubeName, DirectFile()), cubeName, rootPath, DataInputStream(inputStream), olapWorkspace.assignNextId()
                ).run()
            }
            val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
            // Replay resumes just after the snapshot; for example, a last committed id of 41
            // starts the log at 42.
            startVersion = cubeWorkspace.transactionManager.lastCommittedTransactionId + 1
            if (startVersion < 1) throw Res.getRuntimeException(Res.recoveryMixTransactionLogException_4, startVersion)
        }
        OlapContext.tryGetContext(Array<Any>::class.java)?.let {
            it[0] = startVersion // 由于恢复主要是重放事务日志，所以，开始事务版本
            it[1] = TransactionManager.getLastVersion(logRootPath) // 事务日志的结束版本
        }
        // Ids of rolled-back transactions; their log records are read but never executed.
        val rollbackSet = hashSetOf<Long>()
        val rollbackIterator = RollbackLogEntry(logRootPath).read()
        while (rollbackIterator.hasNext()) {
            rollbackSet.add(rollbackIterator.next().toLong())
        }
        // runBlocking bridges the suspending flow collection into this blocking call, so
        // rebuildCube returns only after every record has been processed or one has thrown.
        runBlocking {
            val entry = SeqLogDirectoryContainerEntry(
                AbstractSeqLogger.createStrategy(CommandLogRecord::class.java, logPrefix),
                logRootPath, archiveLogPath
            )
            val reader = AbstractSeqLogger.createReader(CommandLogRecord::class.java)
            val records = entry.read(startVersion, reader)
            rebuildCubeByLog(cubeName, records, rollbackSet, stopWhenError)
        }

    }

    private suspend fun rebuildCubeByLog(
        cubeName: String, transactionItr: Flow<CommandLogRecord>, rollbackSet: Set<Long>, stopWhenError: Boolean
    ) {
        transactionItr.collect { cmd ->
            val context = OlapContext.tryGetContext(Array<Any>::class.java)
            context?.also {
                it[2] = cmd.id
            }
            if (!rollbackSet.contains(cmd.id)) {
                // The first line of each record is the JSON CommandInfo. The reader, now past that
                // line, is passed on so that a save command can read its data from the rest of the
                // record.
                BufferedReader(InputStreamReader(cmd.command, Charsets.UTF_8)).use { reader ->
                    val command = JsonHelper.mapper.readValue(reader.readLine(), CommandInfo::class.java)
                    // Looked up again for each record, because an earlier record in the same
                    // replay may have created the cube.
                    val cubeWorkspace = olapWorkspace.tryGet(cubeName)
                    try {
                        executeCmd(olapWorkspace, cubeWorkspace, command, reader)
                    } catch (t: Throwable) {
                        // When stopWhenError is false, the failure is formatted with the time,
                        // record id, command and stack trace into the queue in context slot 3, and
                        // replay moves on. With no context, the failure is dropped.
                        if (stopWhenError) throw Res.getRuntimeException(Res.recoveryMixTransactionLogException_6, cmd.id, command, t)
                        context?.let {
                            @Suppress("UNCHECKED_CAST")
                            val queue = it[3] as ConcurrentLinkedQueue<String>
                            queue.offer(Res.format(Res.recoveryMixTransactionLog_1, Date(), cmd.id, command, t.stackTraceToString()))
                        }
                    }
                }
            }
        }
    }

    private fun executeCmd(
        olapWorkspace: OlapWorkspace, cubeWorkspace: CubeWorkspace?, command: CommandInfo,
        reader: BufferedReader
    ) {
        // Computing and save commands need the cube workspace to exist already; a null workspace
        // throws at !!, and rebuildCubeByLog handles that like any other failure.
        when(command){
            is MetadataCommandInfo -> {
                // Only cube creation builds a new cube with a freshly assigned id; every other
                // metadata command is applied to the cube being rebuilt.
                if (command.metadataType == MetadataTypes.Cube && command.action == CommandTypes.create)
                    CubeCreateMetadataCommand(command, olapWorkspace, olapWorkspace.assignNextId()).execute()
                else MetadataCommandExecutor(command, olapWorkspace, cubeName).run()
            }
            is ComputingCommandInfo -> ComputingCommandExecutor(command, olapWorkspace, cubeWorkspace!!).run()
            is SaveCommandInfo -> SaveCommandExecutor(olapWorkspace, cubeWorkspace!!, command, reader).write()
            else -> throw Res.getRuntimeException(Res.recoveryMixTransactionLogException_2, command)
        }

    }

}
