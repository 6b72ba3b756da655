/*
 * Names a stored expression. Its builder is always a new StoredUnitBuilder, and the given cube
 * builder is not used.
 */
package kd.bos.olapServer2.dataSources

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.ExpressionUnitBuilder
import kd.bos.olapServer2.metadata.builds.StoredUnitBuilder

class StoredExpressionMetadataItem : ExpressionMetadataItem {
    constructor(name: String) : super(name)
    constructor() : this("")

    override fun createBuilder(cubeBuilder: CubeBuilder): ExpressionUnitBuilder {
        return StoredUnitBuilder()
    }
}
