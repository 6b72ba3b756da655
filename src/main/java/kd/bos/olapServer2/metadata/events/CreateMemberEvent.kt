/*
 * Describes creation of members in a dimension: builders, the member collection, the new member
 * builders, a row count and whether the members are defaults.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class CreateMemberEvent(
    val cubeBuilder: CubeBuilder,
    val dimBuilder: DimensionBuilder,
    val members: MemberCollection,
    val memberBuilders: Array<MemberBuilder>,
    val rowCount: Long,
    val isDefault: Boolean = false
) : MetadataEvent() {
    /**
     * Lets a caller pass one member; it is wrapped in a one-element array.
     */
    constructor(
        cubeBuilder: CubeBuilder,
        dimBuilder: DimensionBuilder,
        members: MemberCollection,
        memberBuilder: MemberBuilder,
        rowCount: Long,
        isDefault: Boolean = false
    ) : this(cubeBuilder, dimBuilder, members, arrayOf(memberBuilder), rowCount, isDefault)
}
