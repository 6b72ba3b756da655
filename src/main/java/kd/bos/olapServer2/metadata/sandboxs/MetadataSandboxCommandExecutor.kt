/*
 * Routes a sandbox metadata command either to sandbox create/drop handling or to a member or
 * aggregation-factor command run inside the named cube sandbox. Sandbox commands go straight to
 * SandboxCommandExecutor. All other types enter the sandbox through OlapWorkspace.enterSandbox and
 * build their command against both the outer workspace and the sandbox's CubeWorkspace.
 * Unsupported types or actions throw NotSupportedException.
 */
package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.metadata.AggFactorMetadataCommand
import kd.bos.olapServer2.metadata.MemberMetadataCommand
import kd.bos.olapServer2.metadata.MetadataTypes
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.Res

class MetadataSandboxCommandExecutor(private val metaCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeName: String, private val sandBoxIdentity: String) {

    fun run() {
        // Sandbox-type commands are handled without entering the sandbox, since they create or
        // drop it.
        if (metaCmdInfo.metadataType == MetadataTypes.Sandbox)
            SandboxCommandExecutor(metaCmdInfo, olapWorkspace, cubeName, sandBoxIdentity).run()
        else
            olapWorkspace.enterSandbox(cubeName, sandBoxIdentity) {
                sandboxWorkspace: CubeWorkspace ->
                val set: CellSet? = when (metaCmdInfo.metadataType) {
                    MetadataTypes.Member -> {
                        when (metaCmdInfo.action) {
                            // Member commands accept only create and alter; any other action, such
                            // as drop, is rejected.
                            CommandTypes.create, CommandTypes.alter -> MemberMetadataCommand(metaCmdInfo, olapWorkspace, sandboxWorkspace).execute()
                            else -> throw NotSupportedException(Res.metadataSandboxCommandExecutorException_1)
                        }
                    }
                    MetadataTypes.AggFactor -> AggFactorMetadataCommand(metaCmdInfo, olapWorkspace, sandboxWorkspace).execute()
                    else -> throw NotSupportedException(Res.metadataSandboxCommandExecutorException_1)
                }
                set
            }
    }
}
