package kd.bos.olapServer2.metadata.events

import java.io.File

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

/**
 * Raised before a dimension is dropped. The storages clear onlyDefaultMember when some row holds a
 * member other than member 0 of the dimension; only then, and only for a cube that has rows, is
 * the workspace rebuilt. Files the storages give to addDeleteDir are deleted once the drop is done.
 */
class DropDimensionEvent(
    val olapWorkspace: OlapWorkspace,
    val cubeWorkspace: CubeWorkspace,
    val dimension: Dimension,
    val isEmptyCube: Boolean,
    val isPartitionDimension: Boolean
) : MetadataEvent() {

    var onlyDefaultMember: Boolean = true

    /**
     * An editor over the cube's metadata as it stood when the event was raised, for the bindings
     * that edit builders; the command saves the drop through its own writer context.
     */
    val cubeBuilder: CubeBuilder by lazy { CubeBuilder(cubeWorkspace.metadata) }

    val dimBuilder: DimensionBuilder by lazy { cubeBuilder.dimensions[dimension.name] }

    val isRebuild: Boolean
        get() = !isEmptyCube && !onlyDefaultMember

    private var _deleteDirs: MutableList<File>? = null

    /**
     * null when nothing is to be deleted.
     */
    val deleteDirs: List<File>? get() = _deleteDirs

    fun addDeleteDir(file: File) {
        val dirs = _deleteDirs
        if (dirs == null) {
            _deleteDirs = mutableListOf(file)
        } else {
            dirs.add(file)
        }
    }
}
