/*
 * Runs a metadata command that adds simple members to one dimension of the cube in the workspace.
 * execute checks the command type, resolves the owner unique name to a dimension and sends the
 * create action to createSimpleMember. Any other action is rejected. createSimpleMember first
 * checks that the dimension supports simple members, then lets check validate every name and the
 * capacity limit, and only then adds the members. The member names come either from the command's
 * own name or from its item list.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.CellSet
import kd.bos.olapServer2.common.CommandTypes
import kd.bos.olapServer2.dataSources.MetadataCommandInfo
import kd.bos.olapServer2.dataSources.SimpleMemberMetadataItem
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.tools.Res
import kd.bos.olapServer2.tools.StringValidator

/**
 * 维度非成员元数据操作命令，如：“添加简单成员”
 */
class SimpleMemberMetadataCommand(
    private val metadataCmdInfo: MetadataCommandInfo,
    private val cubeWorkspace: CubeWorkspace
) {

    fun execute(): CellSet? {
        // require throws IllegalArgumentException when the command is meant for another metadata
        // type.
        require(metadataCmdInfo.metadataType == MetadataTypes.SimpleMember)
        val localCube = cubeWorkspace.metadata
        val ownerUniqueNames = StringValidator.validateOwnerUniqueName(
            localCube,
            metadataCmdInfo.ownerUniqueName,
            MetadataTypes.Member
        )
        // The second element of the validated owner name array is used as the key into the cube's
        // dimensions.
        val dName = ownerUniqueNames[1]
        val dim = localCube.dimensions[dName]
        return when (metadataCmdInfo.action) {
            CommandTypes.create -> {
                //创建简单成员
                createSimpleMember(dim)
                // Creating members yields no result cell set, so the caller gets null.
                null
            }
            else -> throw Res.getRuntimeException(
                Res.commonException_7,
                metadataCmdInfo.action
            )
        }
    }

    /** 检查条件 */
    private fun check(dim: Dimension) {

        // An empty item list means the command itself carries the single member name.
        if (metadataCmdInfo.items.isEmpty()) {
            StringValidator.validateSimpleMember(metadataCmdInfo.name)
        }else{
            for (it in metadataCmdInfo.items) {
                if (it !is SimpleMemberMetadataItem) {
                    throw Res.getRuntimeException(Res.memberMetadataCommandException_1, it.javaClass)
                }
                StringValidator.validateSimpleMember(it.name)
            }
        }

        // 简单成员最多2亿个
        val newMemberCount = metadataCmdInfo.items.size.let { if (it < 1) 1 else it }
        // The new count is the item count, or 1 when the list is empty, so the command name counts
        // as one member. For example, with 199999998 as the next unused position and 3 items, the
        // sum is 200000001, and the whole command is rejected before anything is added.
        if (newMemberCount + dim.members.simpleMemberNextUnusedPosition > 200000000) {
            throw Res.getRuntimeException(Res.simpleMemberMetadataCommandException_2, 200000000)
        }
    }

    private fun createSimpleMember(dim: Dimension)
    {
        // Unsupported dimensions fail before any name is validated.
        if (!dim.isSupportSimpleMember) {
            throw Res.getRuntimeException(Res.simpleMemberMetadataCommandException_1, dim.name)
        }
        // 检查条件
        check(dim)
        val ms = dim.members
        if (metadataCmdInfo.items.isEmpty()) {
            ms.getOrAddSimpleMember(metadataCmdInfo.name)
        }else{
            for (it in metadataCmdInfo.items) {
                if (it !is SimpleMemberMetadataItem) {
                    throw Res.getRuntimeException(Res.memberMetadataCommandException_1, it.javaClass)
                }
                ms.getOrAddSimpleMember(it.name)
            }
        }
    }

}
