package kd.bos.olapServer2.metadata

/**
 * Metadata that collections find by its name.
 */
abstract class NamedMetadata(xId: Int, override val name: String) : AbstractMetadata(xId), IMetadataItem
