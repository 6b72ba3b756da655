package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.EventArgs
import kd.bos.olapServer2.dataSources.CommandInfo

/**
 * Raised after a metadata command, or a recovery, has changed a cube. transactionId is the version
 * the change was made under; recoveryFileName names the recovered file and is null for metadata
 * commands.
 */
class MetadataUpdatedEventArgs(
    private val transactionId: Long,
    private val commandInfo: CommandInfo,
    private val recoveryFileName: String? = null
) : EventArgs() {

    fun getTransactionId(): Long = transactionId

    fun getCommandInfo(): CommandInfo = commandInfo

    fun getRecoveryFileName(): String? = recoveryFileName
}
