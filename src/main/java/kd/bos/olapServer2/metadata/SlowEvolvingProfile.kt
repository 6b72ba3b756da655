/*
 * Ties a named member and a property to a slow-evolving set. endBuild must run before member is
 * read, because the lateinit field is unset until then.
 */
package kd.bos.olapServer2.metadata

class SlowEvolvingProfile(xId: Int, val memberName: String, val property: String, val slowEvolvingSet: ISlowEvolvingSet) : AbstractMetadata(xId) {
    private lateinit var _member: Member

    val member: Member
        get() = _member

    fun endBuild(currentDimension: Dimension,dimensions:DimensionCollection) {
        _member = currentDimension.members[this.memberName]
        this.slowEvolvingSet.endBuild(dimensions)
    }
}
