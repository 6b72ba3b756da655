/*
 * Creates or drops a cube's sandbox workspace. It first requires that the command names the same
 * cube and sandbox the caller supplied and that the sandbox name passes StringValidator. Any other
 * action throws through SandboxUtils.
 */
package kd.bos.olapServer2.metadata.sandboxs

import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.storages.OlapWorkspace
import kd.bos.olapServer2.tools.StringValidator

class SandboxCommandExecutor(private val metaCmdInfo: MetadataCommandInfo, private val olapWorkspace: OlapWorkspace, private val cubeName: String, private val sandBoxIdentity: String) {

    fun run() {
        // The comparisons ignore case, so owner "Sales" matches cube "sales"; a mismatch makes
        // require throw IllegalArgumentException.
        require(metaCmdInfo.ownerUniqueName.equals(cubeName, true))
        require(metaCmdInfo.name.equals(sandBoxIdentity, true))

        StringValidator.validate(metaCmdInfo.name)

        when (metaCmdInfo.action) {
            CommandTypes.create -> olapWorkspace.createSandboxWorkspace(cubeName, sandBoxIdentity)
            CommandTypes.drop -> olapWorkspace.dropSandboxWorkspace(cubeName, sandBoxIdentity)
            else -> throw SandboxUtils.notSupportedException(metaCmdInfo.action.toString())
        }
    }
}
