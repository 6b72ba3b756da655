/*
 * Holds a property name paired with an optional slow-evolving set definition.
 */
package kd.bos.olapServer2.dataSources

class SlowEvolvingProfileMetadataItem {
    var propertyName: String = ""
    var slowEvolvingSet: SlowEvolvingSetMetadataItem? = null
}
