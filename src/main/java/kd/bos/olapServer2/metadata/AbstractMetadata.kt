package kd.bos.olapServer2.metadata

/**
 * Base of the built metadata objects. xId is the id of the XObject the object was built from, or -1
 * when it was not built from one.
 */
abstract class AbstractMetadata(val xId: Int)
