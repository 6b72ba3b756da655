/*
 * Presents the field values of an XFileStorage as an IMetadataReader cursor: callers advance with
 * next() and, while it returns true, read the current object id, field id and value.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IMetadataReader
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage

class MetadataReader(private val xFileStorage: XFileStorage)
    : IMetadataReader {

    private val entryIterator = xFileStorage.allFieldValuesIterator

    override fun getObjectId(): Int {
        return entryIterator.objectId
    }

    override fun getFieldId(): Int {
        return entryIterator.fieldId
    }

    override fun getValue(): Any? {
        return entryIterator.value
    }

    override val type: String
        get() = "MetadataReader.v2"

    override fun next(): Boolean {
        return entryIterator.next()
    }

    /**
     * Closes the storage that backs the iterator.
     */
    override fun close() {
        xFileStorage.close()
    }
}
