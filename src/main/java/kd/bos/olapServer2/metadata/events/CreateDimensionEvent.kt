/*
 * Describes dimension creation, carrying cube, dimension and extend-dimension builders with
 * properties. rowCount and the optional default member builder are mutable so handlers can update
 * them, and directories to delete are collected along the way.
 */
package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.MemberBuilder
import kd.bos.olapServer2.metadata.builds.extend.ExtendDimensionBuilder

class CreateDimensionEvent(
    val cubeBuilder: CubeBuilder,
    val dimBuilder: DimensionBuilder,
    val extendDimensionBuilder: ExtendDimensionBuilder,
    val properties: ImmutablePropertyBag,
    var rowCount: Long,
    var defaultMemberBuilder: MemberBuilder? = null
) : MetadataEvent() {

    private var _deleteDirs: MutableList<File>? = null
    val deleteDirs: List<File>? get() = _deleteDirs
    /**
     * deleteDirs remains null until the first directory is added, and adding the same directory
     * twice keeps both entries.
     */
    fun addDeleteDir(deleteDir: File) {
        if (_deleteDirs == null) {
            _deleteDirs = mutableListOf()
        }
        _deleteDirs!!.add(deleteDir)
    }
}
