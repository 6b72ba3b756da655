package kd.bos.olapServer2.dataSources

/**
 * One partition dimension, named by name; the cube is partitioned by the members of the named
 * dimensions.
 */
class PartitionMetadataItem(name: String) : MetadataItem(name) {
    constructor() : this("")
}
