package kd.bos.olapServer2.dataSources

/**
 * A valid data rule of a metadata command, named by name.
 */
abstract class ValidDataRuleMetadataItem(name: String) : MetadataItem(name)
