package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * XField.checkValue handles XObject and List, but convertFrom supports neither.
 */
enum class XFieldType {
    Int32,		    // System.Int32
    Boolean,		// System.Boolean
    String,		    // System.String
    UUID,			// Guid
    ByteArray,      // System.Byte[]
    XObject,		// xobject
    List			// xobject[]
}
