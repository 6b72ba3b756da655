package kd.bos.olapServer2.memoryMappedFiles.xObjects

/**
 * One entry of the xObject dictionary: the object and field ids and the index of the next entry in
 * the bucket chain (or of the next free entry).
 */
class XObjectEntry(var objectId: Int, var fieldId: Int, var next: Long)
