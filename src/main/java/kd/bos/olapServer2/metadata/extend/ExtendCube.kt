/*
 * Cube extension backed by metadata storage; each call builds a new ExtendDimension that shares
 * this storage with the given dimension.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.metadata.Dimension
import kd.bos.olapServer2.storages.CubeExtendMetadataStorage

internal class ExtendCube(private val storage : CubeExtendMetadataStorage) : IExtendCube {

    override fun getExtendDimension(dimension: Dimension): IExtendDimension{
        return ExtendDimension(storage, dimension)
    }
}
