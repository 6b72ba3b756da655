/*
 * A hash-map entry that extends the inherited hash code and next link with a stored offset and
 * count.
 */
package kd.bos.olapServer2.memoryMappedFiles.longDictionary

import kd.bos.olapServer2.collections.HashMapEntry

internal class LongEntry(
    hashCode:Long,
    next:Long,
    offset:Long,
    count:Long
)
    : HashMapEntry(hashCode,next)
{
    var offset:Long = offset

    var count:Long = count
}
