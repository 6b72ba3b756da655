/*
 * Null-object cube that returns the same empty extension for any dimension.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.metadata.Dimension

object EmptyExtendCube : IExtendCube {
    override fun getExtendDimension(dimension: Dimension) = EmptyExtendDimension
}
