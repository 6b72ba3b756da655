/*
 * Carries the context of a dimension alteration: the workspaces, cube builder, dimension builder
 * and altered properties are fixed at construction. Handlers can raise a flag asking for
 * simple-member support.
 */
package kd.bos.olapServer2.metadata.events

import kd.bos.olapServer2.common.ImmutablePropertyBag
import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.metadata.builds.IMetadataWriterContext
import kd.bos.olapServer2.metadata.builds.extend.ExtendDimensionBuilder
import kd.bos.olapServer2.storages.CubeWorkspace
import kd.bos.olapServer2.storages.OlapWorkspace

class AlterDimensionEvent(
    val olapWorkspace: OlapWorkspace,
    val cubeWorkspace: CubeWorkspace,
    val cubeBuilder: CubeBuilder,
    val alterDimension: DimensionBuilder,
    val alterProperties: ImmutablePropertyBag,
    private val writerContext: IMetadataWriterContext
) : MetadataEvent() {

    /**
     * Resolved from the writer context's extend cube builder only when value is first read, then
     * cached for later reads.
     */
    val alterExtendDimensionBuilder: Lazy<ExtendDimensionBuilder> = lazy {
        writerContext.extendCubeBuilder.getExtendDimension(alterDimension)
    }

    private var _needSupportSimpleMember: Boolean = false
    val needSupportSimpleMember: Boolean get() = _needSupportSimpleMember
    /**
     * One-way switch: nothing in this class resets the flag to false once it is marked.
     */
    fun markNeedSupportSimpleMember() {
        _needSupportSimpleMember = true
    }
}
