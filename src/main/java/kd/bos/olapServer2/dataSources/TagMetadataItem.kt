/*
 * A named metadata item holding an optional list of member strings. Jackson creates it with an
 * empty name.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator

class TagMetadataItem : MetadataItem {
    constructor(name: String) : super(name)
    @JsonCreator
    constructor() : this("")

    var members: MutableList<String>? = null
}
