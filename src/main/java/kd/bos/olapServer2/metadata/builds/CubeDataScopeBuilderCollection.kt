/*
 * Keeps cube data scope builders over an XObject list. It fills them by turning each scope from a
 * collection or array into a builder, and builds them back into a CubeDataScopeCollection named
 * for the cube.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.CubeDataScope
import kd.bos.olapServer2.metadata.CubeDataScopeCollection
import kd.bos.olapServer2.metadata.DimensionCollection
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList

class CubeDataScopeBuilderCollection(items: XObjectList) :
    MetadataBuilderCollection<CubeDataScopeBuilder>(items, CubeDataScopeBuilder::select) {

    override val parentName: String
        get() = "Cube[${CubeBuilder.getCubeName(items)}]"

    fun from(source: CubeDataScopeCollection) {
        source.forEach { add(CubeDataScopeBuilder.from(it)) }
    }

    fun from(source: Array<CubeDataScope>) {
        source.forEach { add(CubeDataScopeBuilder.from(it)) }
    }

    /**
     * Builds every builder in index order against the same dimensions, so the result keeps the
     * builders' order.
     */
    fun build(cubeName: String, dimCol: DimensionCollection) =
        Array(size) { get(it).build(dimCol) }.let { CubeDataScopeCollection(it, cubeName) }

}
