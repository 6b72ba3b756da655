/*
 * Describes an alteration of members in one dimension, carrying builders, the member collection,
 * the changed members and whether the dimension is a partition dimension. Handlers queue directory
 * renames as source directory and new name pairs, kept in call order.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.MemberCollection
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder

class AlterMemberEvent(
    val cubeBuilder: CubeBuilder,
    val dimBuilder: DimensionBuilder,
    val members: MemberCollection,
    val propertyBag: ImmutablePropertyBag,
    val alterMembers: List<MemberBuilder>,
    val isPartitionDimension: Boolean
) : MetadataEvent() {

    private var _renameDirs: MutableList<Pair<File, String>>? = null
    val renameDirs: List<Pair<File, String>>? get() = _renameDirs
    /**
     * The list is created on the first call, so renameDirs stays null, not empty, until a rename
     * is queued.
     */
    fun addRenameDir(sourceDir: File, newName: String) {
        if (_renameDirs == null) {
            _renameDirs = mutableListOf()
        }
        _renameDirs!!.add(sourceDir to newName)
    }
}
