package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * A typed view over an XObject: the view keeps no state of its own, every property reads and writes
 * a field of x.
 */
interface IXObjectView {
    val x: XObject
}
