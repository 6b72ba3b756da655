package kd.bos.olapServer2.metadata

/**
 * A rule limiting which cells of a cube hold valid data.
 */
abstract class ValidDataRule(xId: Int, name: String) : NamedMetadata(xId, name)
