/*
 * A concrete Dimension whose member collection comes from a caller-supplied factory and whose
 * default member is looked up by name in that collection. Every other setting passes unchanged to
 * the Dimension constructor, so this class supplies only members and defaultMember.
 */
package kd.bos.olapServer2.metadata.xBuilds

import java.util.UUID

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.Member
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.SlowEvolvingProfile
import kd.bos.olapServer2.metadata.TagDefinitionCollection
import kd.bos.olapServer2.metadata.TreeEvolutionScopeModel

class XDimension internal constructor(xId: Int
    , name: String
    , aliases: Collection<String>
    , position: Int
    , globalID: UUID
    , allowNull: Boolean
    , continuousData: Boolean
    , dataFormat: String
    , indexFormat: String
    , tagDefinitions: TagDefinitionCollection
    , slowEvolvingProfiles: List<SlowEvolvingProfile>
    , extendBucketsEntryId: Int
    , extendEntriesEntryId: Int
    , simpleMemberInfoId: Int
    , autoCreateSimpleMember: Boolean
    , simpleMemberCaseSensitive: Boolean
    , defaultMemberName: String?
    , treeEvolutionScopeModel: TreeEvolutionScopeModel
    , membersCreator: (Dimension) -> MemberCollection)
    : Dimension(xId, name, aliases, position, globalID, allowNull, continuousData, dataFormat, indexFormat
        , tagDefinitions, slowEvolvingProfiles, extendBucketsEntryId, extendEntriesEntryId, simpleMemberInfoId
        , autoCreateSimpleMember, simpleMemberCaseSensitive, treeEvolutionScopeModel) {

    /**
     * The factory receives this dimension while it is still being constructed. This declaration
     * must stay above defaultMember, whose initializer reads members.
     */
    private val Members = membersCreator(this)
    override val members: MemberCollection
        get() = Members

    /**
     * A null or empty name gives no default member; otherwise the result is whatever members.get
     * returns for that name.
     */
    override val defaultMember: Member? = if (defaultMemberName.isNullOrEmpty()) null else members.get(defaultMemberName)
}
