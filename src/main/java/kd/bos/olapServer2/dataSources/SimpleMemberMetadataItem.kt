/*
 * A metadata item with only a name, plus an empty-name constructor for Jackson.
 */
package kd.bos.olapServer2.dataSources

import com.fasterxml.jackson.annotation.JsonCreator

class SimpleMemberMetadataItem(name: String) : MetadataItem(name) {
    @JsonCreator
    constructor() : this("")
}
