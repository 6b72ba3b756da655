package kd.bos.olapServer2.memoryMappedFiles.uuidDictionary

import java.util.UUID

import kd.bos.olapServer2.collections.HashMapEntry

/**
 * Stored as hashCode, next, the two halves of id, offset and count.
 */
class UUIDEntry(hashCode: Long, next: Long, val id: UUID, var offset: Long, var count: Long) : HashMapEntry(hashCode, next)
