/*
 * Abstract named metadata item for a cube data scope. Jackson reads it through a "type" property
 * naming one of five registered subclasses. Each subclass turns itself into a CubeDataScopeBuilder
 * for a given CubeBuilder.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.metadata.builds.CubeBuilder
import kd.bos.olapServer2.metadata.builds.CubeDataScopeBuilder

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type")
@JsonSubTypes(
        JsonSubTypes.Type(value = DiscretePointScopeItem::class, name = "discretePointScope.v1"),
        JsonSubTypes.Type(value = SliceScopeItem::class, name = "sliceScope.v1"),
        JsonSubTypes.Type(value = BlackWhiteScopeItem::class, name = "blackWhiteScope.v1"),
        JsonSubTypes.Type(value = SliceScopeItemV2::class, name = "sliceScope.v2"),
        JsonSubTypes.Type(value = DateScopeItem::class, name = "dateScope.v1")
)
abstract class CubeDataScopeItem : MetadataItem {
    constructor(name: String): super(name)

    /**
     * An implementation may build nested items with the same cubeBuilder, as BlackWhiteScopeItem
     * does.
     */
    abstract fun createBuilder(cubeBuilder: CubeBuilder) : CubeDataScopeBuilder
}
