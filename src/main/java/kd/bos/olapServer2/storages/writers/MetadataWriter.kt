/*
 * Writes metadata entries into an XObjectDictionary backed by a file-based buffer provider. It
 * tracks the highest object id, lowest special id and highest custom field id seen. flush()
 * advances the dictionary's counters by those amounts, and close() releases the provider and fires
 * the update callback.
 */
package kd.bos.olapServer2.storages.writers

import kd.bos.olapServer.dataAdapter.IMetadataWriter
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayOutputStream
import kd.bos.olapServer2.memoryMappedFiles.xObjects.XObjectDictionary
import kotlin.ranges.IntProgression

class MetadataWriter(path: String, private val onMetadataUpdate: () -> Unit)
    : IMetadataWriter {

    private val provider = DefaultByteBufferProvider(path)
    private val dict =  XObjectDictionary.create(provider, false)

    /**
     * These starting values match the offsets used in flush(), so with no writes every counter
     * change is zero.
     */
    private var _lastObjectId = -1
    private var _lastSpecialId = -2
    private var _lastCustomFieldId = 10000

    override fun write(objectId: Int, fieldId: Int, value: Any?) {

        updateLastId(objectId, fieldId)

        when(value) {
            is IntArray -> dict.add(objectId, fieldId, IntArrayOutputStream(value))
            else -> dict.add(objectId, fieldId, value)
        }

    }

    fun createObjectIntRange(count: Int) : IntProgression {
        return dict.incrementXObjectId(count);
    }

    private fun updateLastId(objectId: Int, fieldId: Int) {
        // Special ids count downward from -2: writing ids 5 and -7 leaves _lastObjectId at 5 and
        // _lastSpecialId at -7.
        if (objectId > _lastObjectId) {
            _lastObjectId = objectId;
        } else if (objectId < _lastSpecialId)
        {
            _lastSpecialId = objectId
        }

        if (fieldId > _lastCustomFieldId)
            _lastCustomFieldId = fieldId;
    }

    override val type: String
        get() = "Metadata Writer"

    override fun flush() {

        // With _lastObjectId 5 the object counter grows by 6, and with _lastSpecialId -7 the
        // special counter drops by 5.
        dict.incrementXObjectId(_lastObjectId - -1)
        dict.decrementSpecialId(-2 - _lastSpecialId)
        dict.incrementFieldId(_lastCustomFieldId - 10000);
        dict.flush()
    }

    var changeVersion: Long
        get() = dict.changeVersion
        set(value) {
            dict.changeVersion = value
        }

    override fun close() {
        provider.close()
        onMetadataUpdate()
    }
}
