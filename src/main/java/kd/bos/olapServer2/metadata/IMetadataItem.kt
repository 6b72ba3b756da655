package kd.bos.olapServer2.metadata

/**
 * An element of a MetadataCollection: collections index their elements by this name.
 */
interface IMetadataItem {
    val name: String
}
