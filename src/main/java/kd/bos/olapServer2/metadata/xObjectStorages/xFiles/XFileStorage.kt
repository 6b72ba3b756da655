/*
 * Keeps metadata objects as (object id, field id, value) entries in a memory-mapped
 * XObjectDictionary opened through a byte buffer provider on the given path. Reads use the
 * dictionary's entry iterators, filtered by object or by object and field, while writes add
 * entries or update and remove them by entry index. getAllFieldValues copies every entry into a
 * list sorted by object id, and EntryCollection hands out each run of equal object ids as an
 * ObjectEntry view over that shared list. The companion registers the system fields and loads the
 * meta root object together with the field and root objects it lists.
 */
package kd.bos.olapServer2.metadata.xObjectStorages.xFiles

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.common.Version
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.DefaultByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.byteBufferProviders.IByteBufferProvider
import kd.bos.olapServer2.memoryMappedFiles.xObjects.XObjectDictionary
import kd.bos.olapServer2.metadata.xObjectStorages.IntKeyValue
import kd.bos.olapServer2.metadata.xObjectStorages.XField
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectStorage
import kd.bos.olapServer2.metadata.xObjectStorages.XSystemFieldContainer
import kd.bos.olapServer2.tools.Res
import org.slf4j.LoggerFactory

class XFileStorage(private val path: String, private val _isReadonly: Boolean) : XObjectStorage() {

    /**
     * Returns true only when the storage was opened read-only; otherwise it logs a warning on
     * every read while lastObjectId exceeds Max_XObject_id, but still returns false.
     */
    override val isReadonly: Boolean
        get() {
            if (_isReadonly) return true
            if (dict.lastObjectId > Max_XObject_id) {
                val log = LoggerFactory.getLogger("ServerLog")
                log.warn(Res.format(Res.xFileStorage_1, path, dict.lastObjectId, Max_XObject_id))
            }
            return false
        }

    override val lastObjectId: Int
        get() = dict.lastObjectId

    private val dict: XObjectDictionary
    /**
     * Declared before the init block, so the provider already exists when the dictionary is
     * created from it.
     */
    private val provider: IByteBufferProvider = DefaultByteBufferProvider(path)

    /**
     * If the dictionary cannot be created, the provider is closed before the exception is
     * rethrown, so a failed constructor does not leave the file open.
     */
    init {
        try {
            dict = XObjectDictionary.create(provider, _isReadonly)
        } catch (ex: Throwable) {
            provider.close()
            throw ex
        }
    }

    /**
     * Runs the action directly; the catch rethrows unchanged, so any entries written before a
     * failure stay in the dictionary.
     */
    override fun <R> executeTransaction(action: () -> R): R {
        try {
            return action()
        } catch (ex: Exception) {
            throw ex
        }
    }

    /**
     * Removes each entry the iterator yields for the object, one entry index at a time.
     */
    private fun removeObject(objectId: Int) {
        val xObjectItr = dict.createEntryIterator(objectId)
        while (xObjectItr.next()) {
            dict.remove(xObjectItr.entryIndex)
        }
    }

    override fun removeObjects(ids: Sequence<Int>) {
        for (id in ids) removeObject(id)
    }

    /**
     * All three ranges come from counters kept in the dictionary: object and field ids are taken
     * by incrementing, special ids by decrementing.
     */
    override fun createObjectIntRange(count: Int): IntProgression = dict.incrementXObjectId(count)
    override fun createSpecialIntRange(count: Int): IntProgression = dict.decrementSpecialId(count)
    override fun createFieldIntRange(count: Int): IntProgression = dict.incrementFieldId(count)

    override fun getAllFieldValues(): Iterable<IntKeyValue<Iterable<IntKeyValue<Any>>>> {
        val rows = ArrayList<Entry>(dict.size.toInt())
        val itr = dict.createEntryIterator()
        while (itr.next()) {
            val objectId = itr.objectId
            val fieldId = itr.fieldId
            // Assumes no stored entry has a null value; a null here throws NullPointerException.
            val value = itr.value!!
            rows.add(Entry(objectId, fieldId, value))
        }

        // sortBy is stable, so the entries of one object keep their dictionary order, and
        // EntryCollection relies on equal object ids being adjacent.
        rows.sortBy { it.objectId }

        return EntryCollection(rows)
    }

    override fun getFieldValue(objectId: Int, fieldId: Int): Any? {
        val itr = dict.createEntryIterator(objectId, fieldId)

        // Only the first matching entry is returned; null means the object has no value for that
        // field.
        return if (itr.next()) itr.value!! else null
    }

    /**
     * Built with the iterator builder, so the dictionary is read only as the caller advances.
     */
    override fun getFieldValuesIterator(objectId: Int): Iterator<IntKeyValue<Any>> = iterator {
        val fieldValuesItr = dict.createEntryIterator(objectId)

        while (fieldValuesItr.next()) {
            val fieldId = fieldValuesItr.fieldId
            val value = fieldValuesItr.value!!
            yield(IntKeyValue(fieldId, value))
        }
    }

    override fun insertFieldValue(objectId: Int, fieldId: Int, value: Any) {
        dict.add(objectId, fieldId, value)
    }

    /**
     * Counts only the removals for which dict.remove reports true.
     */
    override fun removeFieldValues(objectId: Int, fieldId: Int): Int {
        val itr = dict.createEntryIterator(objectId, fieldId)
        var removeRow = 0
        while (itr.next()) {
            if (dict.remove(itr.entryIndex))
                removeRow++
        }
        return removeRow
    }

    /**
     * Every matching entry gets the same value, and the count of matches is returned; an absent
     * field gives 0 and nothing is inserted.
     */
    override fun updateFieldValue(objectId: Int, fieldId: Int, value: Any): Int {
        val itr = dict.createEntryIterator(objectId, fieldId)
        var updateRow = 0
        while (itr.next()) {
            updateRow++
            dict.update(itr.entryIndex, value)
        }

        return updateRow
    }

    var metadataVersion: Version
        get() = dict.metadataVersion
        set(value) {
            dict.metadataVersion = value
        }

    override val changeVersion: Long get() = dict.changeVersion

    override fun flush() {
        dict.flush()
    }

    /**
     * Closes the provider without calling flush.
     */
    override fun close() {
        provider.close()
    }

    override val allFieldValuesIterator: XObjectDictionary.IEntryIterator get() = dict.createEntryIterator()

    private class Entry(val objectId: Int, val fieldId: Int, val value: Any) {

        override fun toString(): String {
            return "{${objectId} ,${fieldId}}=" + (if (value is String) "'${value}'" else value)
        }
    }

    private class EntryCollection(private val rows: ArrayList<Entry>) : Iterable<IntKeyValue<Iterable<IntKeyValue<Any>>>> {
        override fun iterator(): Iterator<IntKeyValue<Iterable<IntKeyValue<Any>>>> {
            return object : Iterator<IntKeyValue<Iterable<IntKeyValue<Any>>>> {
                private var currentIndex: Int = 0
                private var start: Int = 0
                override fun hasNext(): Boolean = currentIndex < rows.size
                /**
                 * Example with sorted object ids [5, 5, 7]: the first call moves currentIndex from
                 * 0 to 2 and returns object 5 with start 0 and size 2; the second returns object 7
                 * with start 2 and size 1, after which hasNext is false.
                 */
                override fun next(): IntKeyValue<Iterable<IntKeyValue<Any>>> {
                    val currentObjectId = rows[currentIndex].objectId

                    while (currentIndex < rows.size && rows[currentIndex].objectId == currentObjectId) {
                        currentIndex++
                    }

                    val s = start
                    start = currentIndex
                    return IntKeyValue(currentObjectId, ObjectEntry(rows, s, currentIndex - s))
                }
            }
        }
    }

    /**
     * A view over a slice of the shared rows list rather than a copy of the entries.
     */
    private class ObjectEntry(private val rows: ArrayList<Entry>, private val start: Int, private val size: Int) : Iterable<IntKeyValue<Any>> {
        override fun iterator(): Iterator<IntKeyValue<Any>> {
            return object : Iterator<IntKeyValue<Any>> {
                private var index = start
                override fun hasNext(): Boolean = index < start + size
                override fun next(): IntKeyValue<Any> {
                    val row = rows[index]
                    // release the consumed row
                    @Suppress("UNCHECKED_CAST")
                    (rows as ArrayList<Entry?>)[index] = null
                    index++
                    return IntKeyValue(row.fieldId, row.value)
                }
            }
        }
    }

    companion object {
        const val XMETA_XROOT_OBJECT_ID = -2
        /**
         * A var, read only by isReadonly as the threshold for the warning.
         */
        var Max_XObject_id = 1800000000

        /**
         * Registers the system fields with fixed ids 1001 to 1007 when the companion is
         * initialized.
         */
        val XMeta_XRootObjects_Field = XSystemFieldContainer.registerXObjectListField("rootObjects", 1001)
        val XMeta_Fields_Field = XSystemFieldContainer.registerXObjectListField("fields", 1002)
        val XRootObject_RootObject_Field = XSystemFieldContainer.registerXObjectField("rootObjectId", 1003)
        val XRootObject_RootObjectName_Field = XSystemFieldContainer.registerNotNullStringField("rootObjectName", 1004)
        val XField_FieldId_Field = XSystemFieldContainer.registerIntField("fieldId", 1005)
        val XField_FieldName_Field = XSystemFieldContainer.registerNotNullStringField("fieldName", 1006)
        val XField_FieldType_Field = XSystemFieldContainer.registerIntField("fieldType", 1007)

        /**
         * Loads the meta root object first, then each object listed under its fields field, then
         * each listed under rootObjects, so the result keeps that order; a list field the root
         * lacks is skipped.
         */
        fun getMetaFieldValues(storage: XObjectStorage): Iterable<IntKeyValue<Iterable<IntKeyValue<Any>>>> {
            val xObjs = ArrayList<IntKeyValue<Iterable<IntKeyValue<Any>>>>()

            val metaValues = xObjs.loadObject(storage, XMETA_XROOT_OBJECT_ID)

            metaValues.getItemIds(XMeta_Fields_Field)?.forEach { customFieldObjectId ->
                xObjs.loadObject(storage, customFieldObjectId)
            }

            metaValues.getItemIds(XMeta_XRootObjects_Field)?.forEach { rootObjectRowId ->
                xObjs.loadObject(storage, rootObjectRowId)
            }
            return xObjs
        }

        /**
         * Reads all values of one object into a list, appends them to the receiver under the
         * object id, and returns them so the caller can read their ids.
         */
        private fun MutableList<IntKeyValue<Iterable<IntKeyValue<Any>>>>.loadObject(storage: XObjectStorage, objId: Int): List<IntKeyValue<Any>> {
            val values = storage.getFieldValuesIterator(objId).toList()
            add(IntKeyValue(objId, values))
            return values
        }

        private fun <T> Iterator<T>.toList(): List<T> {
            val list = ArrayList<T>()
            while (hasNext()) {
                list.add(next())
            }
            return list
        }

        /**
         * A list field may hold an IntArray or a single Int, which is wrapped into a one-element
         * array; null means the field is absent, and any other value type throws
         * NotSupportedException.
         */
        private fun List<IntKeyValue<Any?>>.getItemIds(field: XField): IntArray? {
            return when (val values = (this.firstOrNull { it.key == field.id } ?: return null).value) {
                is IntArray -> return values
                is Int -> return intArrayOf(values)
                else -> throw NotSupportedException()
            }
        }
    }
}
