package kd.bos.olapServer.dataAdapter

import java.io.Closeable

/**
 * Reads metadata as (object id, field id, value) entries; each next() moves to the next entry.
 */
interface IMetadataReader : Closeable {
    val type: String

    fun getObjectId(): Int

    fun getFieldId(): Int

    fun getValue(): Any?

    fun next(): Boolean
}
