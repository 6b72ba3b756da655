/*
 * Hands out the extension for a given dimension of a cube.
 */
package kd.bos.olapServer2.metadata.extend

import kd.bos.olapServer2.metadata.Dimension

interface IExtendCube {
    fun getExtendDimension(dimension: Dimension) : IExtendDimension
}
