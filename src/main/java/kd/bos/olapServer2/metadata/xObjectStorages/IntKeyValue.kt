package kd.bos.olapServer2.metadata.xObjectStorages

/**
 * An int key with its value, such as a field id with the stored value or an object id with its
 * field values.
 */
data class IntKeyValue<out T>(val key: Int, val value: T)
