/*
 * Resolves field metadata by id or name, serving system ids from XSystemFieldContainer and custom
 * ones from two maps filled lazily on first use. The load uses a volatile flag with a lock, so
 * concurrent first callers index the fields only once. Lookup by name and iteration cover only the
 * custom fields. The storage constructor reads those fields eagerly through a metadata session.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.collections.IntHashMap
import kd.bos.olapServer2.common.NotSupportedException

class XFieldContainer(private val customFields: Iterable<XField>) : Iterable<XField> {
    private val _fields = HashMap<String, XField>()
    private val _fieldsById = IntHashMap<XField>()
    constructor(storage: XObjectStorage) : this(loadFields(storage))
    @Volatile
    private var _loaded = false
    fun getField(id: Int): XField {
        XSystemFieldContainer.tryGet(id)?.also { return it }
        // Ids below 10000 that the system container lacks fail here without triggering the custom
        // load.
        if (id < XField.MAX_SYSTEM_FIELD_ID) throw NotSupportedException("not find system field $id")
        if(!_loaded) load()
        _fieldsById[id]?.also { return it }
        throw NotSupportedException("unDefined field : $id")
    }
    private fun load() {
        synchronized(this) {
            // Rechecked under the lock; the flag is set only after both maps are filled, so a
            // thread that reads it as true finds them complete.
            if (!_loaded) {
                for (field in customFields){
                    require(field.id >= XField.MAX_SYSTEM_FIELD_ID)
                    // A repeated id or name makes require throw IllegalArgumentException.
                    require(_fieldsById.set(field.id, field) == null)
                    require(_fields.put(field.name, field) == null)
                }
                _loaded = true
            }
        }
    }
    fun tryGetField(name: String): XField? {
        require(name.isNotEmpty())
        if(!_loaded) load()
        return _fields[name]
    }
    override fun iterator(): Iterator<XField> {
        if(!_loaded) load()
        return _fields.values.iterator()
    }
    private companion object {
        /**
         * Loads the meta objects into a fresh session and copies the fields it builds into a list,
         * all during construction.
         */
        fun loadFields(storage: XObjectStorage): Iterable<XField> {
            val session = XObjectSession(storage)
            XObjectSession.loadMetaObjects(storage, session, null)
            val fields = ArrayList<XField>()
            val iterator = session.xMetaObject.fields.build()
            while (iterator.hasNext()) {
                fields.add(iterator.next())
            }
            return fields
        }
    }
}
