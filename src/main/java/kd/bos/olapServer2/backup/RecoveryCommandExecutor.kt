/*
 * Restores a cube from a backup stream, then records the restore in a metadata transaction. run
 * reads the stream through CubeRecovery, closes it, and keeps the transaction id that recovery
 * reports. It then opens a metadata transaction, tagged with the current node when a replication
 * workspace is given. Inside that transaction it sets the cube's version to that id, raises the
 * metadata-updated event with the command info and optional file name, and commits.
 */
package kd.bos.olapServer2.backup

import java.io.DataInputStream
import java.io.InputStream

import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataUpdatedEventArgs
import kd.bos.olapServer2.server.ReplicationWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.transactions.TransactionTypes

internal class RecoveryCommandExecutor(
    private val olapWorkspace: OlapWorkspace,
    private val commandInfo: RecoveryCommandInfo,
    private val cubeName: String,
    private val rootPath: String,
    private val webInputStream: InputStream,
    private val cubeId: Int,
    private val recoveryFileName: String? = null,
    private val replicationWorkspace: ReplicationWorkspace? = null
) {
    init {
        // Bad arguments fail at construction, before any stream is read.
        require(cubeName.isNotBlank())
        require(cubeId > 0)
    }

    fun run() {
        val inputStream = DataInputStream(webInputStream.buffered())
        // use closes the buffered stream, and with it webInputStream, even if recovery throws.
        val transactionId = inputStream.use {
            val cubeRecovery = CubeRecovery(olapWorkspace, cubeName, rootPath, inputStream, cubeId)
            cubeRecovery.recovery()
            cubeRecovery.transactionId
        }

        val cubeWorkspace = olapWorkspace.getCubeWorkspace(cubeName)
        val tran = if (replicationWorkspace == null) {
            cubeWorkspace.transactionManager.beginTransaction(TransactionTypes.MetadataTransaction)
        } else {
            cubeWorkspace.transactionManager.beginTransaction(
                TransactionTypes.MetadataTransaction,
                replicationWorkspace.currentNode.value
            )
        }

        try {
            // The cube's version becomes the transaction id recovered from the backup.
            cubeWorkspace.transactionManager.updateVersion(transactionId)

            cubeWorkspace.metadataUpdated(
                cubeWorkspace.plugins.context,
                MetadataUpdatedEventArgs(transactionId, commandInfo, recoveryFileName)
            )
            tran.commit()
        } catch (t: Throwable) {
            tran.rollback()
            throw t
        }
    }
}
