package kd.bos.olapServer2.metadata

import java.util.UUID

import kd.bos.olapServer2.metadata.builds.MemberBuilderCollection

/**
 * A temporary dimension built straight from a dimension builder, with temporary members, for
 * checks made while metadata is being edited. It has no tags, profiles or simple members.
 */
class TDimension(
    xId: Int,
    name: String,
    aliases: Collection<String>,
    position: Int,
    globalID: UUID,
    allowNull: Boolean,
    continuousData: Boolean,
    dataFormat: String,
    indexFormat: String,
    defaultMemberName: String,
    memberBuilders: MemberBuilderCollection
) : Dimension(xId, name, aliases, position, globalID, allowNull, continuousData, dataFormat, indexFormat,
    TagDefinitionCollection.create(null), emptyList(), -1, -1, -1, false, false, TreeEvolutionScopeModel.None) {

    override val members: MemberCollection =
        MemberCollection(memberBuilders.map { it.tempBuild(this) }.toTypedArray(), DirectPointer<Dimension>(this))

    override val defaultMember: Member? =
        if (defaultMemberName.isEmpty()) null else members[defaultMemberName]
}
