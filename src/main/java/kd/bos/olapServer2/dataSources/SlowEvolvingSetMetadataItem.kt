package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import kd.bos.olapServer2.metadata.builds.SlowEvolvingSetBuilder

/**
 * The values a slowly evolving property takes. The "type" property picks the subclass on read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(value = DateValueSlowEvolvingSetMetadataItem::class, name = "dateValueSlowEvolvingSet.v1")
)
abstract class SlowEvolvingSetMetadataItem {
    /**
     * Writes this set into oldBuilder when it is of the same kind, otherwise into a new builder,
     * and returns the builder written.
     */
    abstract fun createOrUpdate(oldBuilder: SlowEvolvingSetBuilder?): SlowEvolvingSetBuilder
}
