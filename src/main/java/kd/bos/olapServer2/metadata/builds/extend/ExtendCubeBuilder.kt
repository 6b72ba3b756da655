/*
 * Hands out extend-dimension builders that all share one extend-metadata storage, each wrapping
 * the given dimension builder.
 */
package kd.bos.olapServer2.metadata.builds.extend

import kd.bos.olapServer2.metadata.builds.DimensionBuilder
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage

class ExtendCubeBuilder(private val storage: CubeExtendMetadataStorage) {
    fun getExtendDimension(dimensionBuilder: DimensionBuilder): ExtendDimensionBuilder {
        return ExtendDimensionBuilder(storage, dimensionBuilder)
    }
}
