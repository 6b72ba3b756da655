/*
 * Writes metadata as (object id, field id, value) entries, mirroring IMetadataReader.
 */
package kd.bos.olapServer.dataAdapter

import java.io.Closeable

interface IMetadataWriter : Closeable {
    val type: String

    fun write(objectId: Int, fieldId: Int, value: Any?)

    fun flush()
}
