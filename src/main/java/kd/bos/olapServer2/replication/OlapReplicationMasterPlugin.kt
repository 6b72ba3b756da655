/*
 * Hooks replication-master redo logging into every cube workspace. The workspace-level plugin
 * creates one CubeReplicationMasterPlugin per cube. That cube plugin subscribes to two events:
 * row-writer creation, where it attaches a RedoCubeDataObserver, and metadata updates, where it
 * writes a recovery or DDL record to a LocalRedo and flushes it to the slaves. Both handlers read
 * replicationContext.workspace and check isMaster on each event rather than once at setup, so the
 * node's current role decides what happens. For recovery commands, the flushed LSN is then written
 * into the recovery file's name.
 */
package kd.bos.olapServer2.replication

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.Paths
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.RecoveryCommandInfo
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.RedoCubeDataObserver
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePlugin
import kd.bos.olapServer2.storages.plugins.CubeWorkspacePluginContext
import kd.bos.olapServer2.storages.plugins.OlapWorkspaceBasicPlugin
import kd.bos.olapServer2.storages.plugins.OlapWorkspacePluginContext
import kd.bos.olapServer2.tools.FileTools
import kd.bos.olapServer2.tools.Res
import kotlin.reflect.KFunction

class OlapReplicationMasterPlugin(
    context: OlapWorkspacePluginContext,
    val replicationContext: ReplicationContext
) : OlapWorkspaceBasicPlugin<OlapReplicationMasterPlugin.CubeReplicationMasterPlugin>(context, true) {
    private val olapContext = context

    companion object {
        /**
         * The Class objects of the constructor references serve as the identity keys returned by
         * getKey and getCubePluginKey.
         */
        val olapReplicationPluginKey: Class<KFunction<OlapReplicationMasterPlugin>> =
            ::OlapReplicationMasterPlugin.javaClass
        private val CubeReplicationMasterPluginKey: Class<KFunction<CubeReplicationMasterPlugin>> =
            ::CubeReplicationMasterPlugin.javaClass
    }

    override fun getKey(): Any? {
        return olapReplicationPluginKey
    }

    override fun getCubePluginKey(): Any {
        return CubeReplicationMasterPluginKey
    }

    /**
     * Each cube plugin receives the workspace-level context captured at construction, alongside
     * its own cube context.
     */
    override fun createCubePlugin(context: CubeWorkspacePluginContext): CubeReplicationMasterPlugin {
        return CubeReplicationMasterPlugin(olapContext, context, replicationContext)
    }

    class CubeReplicationMasterPlugin(
        olapContext: OlapWorkspacePluginContext,
        context: CubeWorkspacePluginContext,
        replicationContext: ReplicationContext
    ) : CubeWorkspacePlugin(context) {
        override fun getKey(): Any? {
            return CubeReplicationMasterPluginKey
        }

        init {
            context.inputRowWriterCreating += { _, e ->
                val replicationWorkspace = replicationContext.workspace
                if (replicationWorkspace.isMaster()) {
                    // If the workspace claims master but the current node is not a
                    // ReplicationMaster, require throws IllegalArgumentException.
                    require(replicationWorkspace.currentNode.value is ReplicationMaster)

                    // add input row observer to redo cube data
                    e.registerObserver(RedoCubeDataObserver(e.getDataObserverContext()))
                }
            }
            context.cubeWorkspace.metadataUpdated += { sender, e ->
                val replicationWorkspace = replicationContext.workspace
                if (replicationWorkspace.isMaster()) {
                    val node = replicationWorkspace.currentNode.value
                    require(node is ReplicationMaster)

                    // redo DDL
                    var cubeId = context.cubeId
                    // Only recovery and metadata command infos produce a redo record; any other
                    // command type writes nothing.
                    var commandInfo = e.getCommandInfo()
                    // A recovery record stores the bitwise complement of the cube id (id 5 is
                    // logged as -6), plus the UTF-8 bytes of the cube name and recovery file name.
                    if (commandInfo is RecoveryCommandInfo) {
                        val localRedo = LocalRedo(node as IReplicationMaster)
                        val cubeName = context.cubeWorkspace.metadata.name
                        // The !! throws if a recovery event carries no recovery file name.
                        val recoveryFileName = e.getRecoveryFileName()!!
                        localRedo.addCubeRecoverRecord(
                            e.getTransactionId(),
                            cubeId.inv(),
                            cubeName.toByteArray(Charsets.UTF_8),
                            recoveryFileName.toByteArray(Charsets.UTF_8)
                        )
                        // The rename must come after the flush, because the LSN returned by the
                        // flush becomes part of the backup file name.
                        val lsn = localRedo.flushSyncSlaves()
                        renameRecoveryFile(
                            lsn,
                            replicationWorkspace.currentNode.conf._node.redoPath,
                            recoveryFileName,
                            cubeName
                        )
                    } else if (commandInfo is MetadataCommandInfo) {
                        //去除新建时生成的镜像cubeId
                        if ((e.getCommandInfo() as MetadataCommandInfo).metadataType == MetadataTypes.Cube && (e.getCommandInfo() as MetadataCommandInfo).action == CommandTypes.create) {
                            // Only a cube create complements the id here; since complementing
                            // twice returns the original value, the DDL record gets the opposite
                            // form of context.cubeId, while other metadata commands keep it
                            // unchanged.
                            cubeId = cubeId.inv()
                        }

                        val localRedo = LocalRedo(node as IReplicationMaster)
                        // The DDL record carries the command info's string form.
                        localRedo.addDDLRecord(e.getTransactionId(), cubeId, e.getCommandInfo().toString())
                        localRedo.flushSyncSlaves()
                    }
                }
            }
        }

        private fun renameRecoveryFile(lsn: Long, redoPath: String, fileName: String, cubeName: String) {
            // The recovery-files folder under the redo path is created if needed; a missing file,
            // or a rename that returns false, raises a runtime exception with the file's absolute
            // path.
            val recoveryFilesPath = RecoveryFiles.getOrCreatePath(redoPath)
            val file = Paths.toFile(recoveryFilesPath, fileName)
            if (!file.exists()) {
                throw Res.getRuntimeException(Res.olapReplicationMasterPluginException_1, file.absolutePath)
            }
            // For example, cube Sales flushed at LSN 1200 gets the name Sales_1200.backup.
            val newName = cubeName + "_" + lsn + ".backup"
            if (!FileTools.rename(file, newName)) {
                throw Res.getRuntimeException(Res.olapReplicationMasterPluginException_2, file.absolutePath)
            }
        }
    }
}
