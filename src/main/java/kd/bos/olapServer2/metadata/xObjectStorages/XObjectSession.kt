/*
 * XObjectSession keeps every XObject of a session in one list headed by a meta object with id -2,
 * whose root-object and field builders describe the object graph. A session is filled by loadAll,
 * create or load, either through a LoadContext that maps stored ids to shared instances or by
 * registering a root object. save may run once: it marks every object reachable from the meta
 * object, then inside one storage transaction assigns ids to new fields and meta objects, removes
 * unreferenced stored objects, gives new objects ids (freed ids first, then fresh ones) and writes
 * inserted and updated field values. Accessing storage on a session built without one throws
 * NotSupportedException.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.common.NotSupportedException
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.__isRef
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.__markNotRef
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.__markRef
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.__resetId
import kd.bos.olapServer2.metadata.xObjectStorages.XObject.Companion.__walkAddToSession
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList.Companion.__getItemIds
import kd.bos.olapServer2.metadata.xObjectStorages.xFiles.XFileStorage
import kd.bos.olapServer2.tools.Res

/**
 * XObject 读取器, 用于优化读取更改以及新 Object id重用
 * */
class XObjectSession(private val _storage: XObjectStorage?) {

    companion object {

        /**
         * -1 marks an object that has no stored id yet; getObject, LoadContext and the save
         * queries treat it specially.
         */
        const val NEW_OBJECT_ID = -1

        /**
         * Reads all stored field values and materializes each id once through a LoadContext, so
         * references between objects resolve to the same XObject instance.
         */
        fun loadAll(storage: XObjectStorage): XObjectSession {
            val session = XObjectSession(storage)
            val allXObjects = session.storage.getAllFieldValues()
            // The id map is presized from lastObjectId plus 8 slack entries.
            val loadContext =
                LoadContext(session._xObjects, HashMap(session.storage.lastObjectId + 8), session)
            for ((id, values) in allXObjects) {
                val x = loadContext.getOrCreateObject(id)
                XObject.__loadObject(x, values, loadContext)
            }
            return session
        }

        fun create(storage: XObjectStorage, xObj: XObject, rootName: String): XObjectSession {
            require(rootName.isNotBlank())
            // Only a never-saved object with id -1 can become the root of a fresh session.
            require(xObj.isNew && xObj.id == NEW_OBJECT_ID)
            val session = XObjectSession(storage)
            session.registerRootObject(rootName, xObj)
            return session
        }

        /**
         * A root with a stored id is checked against the loaded meta objects; a new root is
         * registered instead. Both paths then walk the meta object into this session.
         */
        fun load(storage: XObjectStorage, xObj: XObject, rootName: String): XObjectSession {
            require(rootName.isNotBlank())
            val session = XObjectSession(storage)
            //加载元数据对象
            if (xObj.id != NEW_OBJECT_ID) {
                loadMetaObjects(storage, session, xObj)
            } else {
                session.registerRootObject(rootName, xObj)
            }
            session._xMetaObj.__walkAddToSession(session)
            return session
        }

        /**
         * 加载元数据对象
         * */
        fun loadMetaObjects(storage: XObjectStorage, session: XObjectSession, xObj: XObject?) {
            val allXObjects = XFileStorage.getMetaFieldValues(storage)

            // Seeding the caller's object under its id makes the loader reuse that instance, which
            // the identity check below relies on.
            val xObjectsById =
                HashMap<Int, XObject>(8).apply { if (xObj != null && xObj.id != NEW_OBJECT_ID) set(xObj.id, xObj) }

            val loadContext = LoadContext(session._xObjects, xObjectsById, session)
            for ((id, values) in allXObjects) {
                val x = loadContext.getOrCreateObject(id)
                XObject.__loadObject(x, values, loadContext)
            }

            //检查 rootObject 是否对应
            val rootObjects = session.xMetaObject.rootObjects
            // A new root must find no stored roots; an existing root must be the only one and the
            // very same instance.
            if (xObj != null) {
                if (xObj.id == NEW_OBJECT_ID) {
                    require(rootObjects.size == 0)
                } else {
                    require(rootObjects.size == 1)
                    val tmp = rootObjects[0]
                    require(tmp.rootObject === xObj)
                }
            }
        }

        /**
         * Only objects not yet bound to a session are accepted; the object is appended without
         * further checks.
         */
        fun __registerObject(session: XObjectSession, xObj: XObject) {
            require(xObj.session == null)
            session._xObjects.add(xObj)
        }

        /**
         * Non-negative ids are found by a linear scan of the list; -1 gives a fresh unbound
         * XObject; any other miss builds an XObject bound to this session that is not added to the
         * list. For example, getObject(-2) skips the scan and returns a new object, not the meta
         * object.
         */
        fun XObjectSession.getObject(objectId: Int): XObject {
            return (if (objectId >= 0) _xObjects.firstOrNull { it.id == objectId } else null) ?: if (objectId == -1) XObject() else XObject(
                this,
                objectId
            )
        }
    }

    constructor() : this(null)

    /**
     * The meta object always has id -2 and is the first list entry; LoadContext maps -2 to it.
     */
    private val _xMetaObj = XObject(this, -2)

    /**
     * The iterable rebuilds the field list from the meta builder on each iteration.
     */
    val fields = XFieldContainer(Iterable { xMetaObject.fields.build() })

    val storage: XObjectStorage
        get() = _storage ?: throw NotSupportedException()

    val xMetaObject: XMetaBuilder
        get() = XMetaBuilder(_xMetaObj)

    private val _xObjects = mutableListOf(_xMetaObj)
    private var _isSaved = false

    /**
     * Returns the root object stored under the name, creating a new unsaved XObject when the name
     * is unknown or its slot is empty.
     */
    fun getOrCreateObject(name: String): XObject {
        require(name.isNotEmpty())
        val meta = XMetaBuilder(_xMetaObj)
        val old = meta.rootObjects.tryGet(name)
        val result: XObject
        if (old == null) {
            result = XObject()
            meta.rootObjects.add(XMetaRootObjectBuilder().apply { this.name = name; this.rootObject = result })
        } else {
            result = old.rootObject ?: XObject().also { old.rootObject = it }
        }
        return result
    }

    /**
     * An existing entry with the same name is repointed to rootObj.
     */
    fun registerRootObject(name: String, rootObj: XObject) {
        require(name.isNotEmpty())
        val meta = XMetaBuilder(_xMetaObj)
        val old = meta.rootObjects.tryGet(name)
        if (old == null) {
            meta.rootObjects.add(XMetaRootObjectBuilder().apply { this.name = name; this.rootObject = rootObj })
        } else {
            if (old.rootObject !== rootObj) {
                old.rootObject = rootObj
            }
        }
    }

    /**
     * Only objects that already have an id may be added while opening.
     */
    fun addObjectOnOpen(xObj: XObject) {
        require(xObj.id != NEW_OBJECT_ID)
        xObj.__walkAddToSession(this)
    }

    /**
     * 保存
     * 1. 保存被引用的对象
     * 2. 保存创建的对象
     * 3. 更新fileId
     * 4. 保存更改
     * 5. 删除未引用对象
     * */
    fun save(force: Boolean = false) {
        // A session saves at most once; a second call throws.
        if (_isSaved) throw NotSupportedException("Not support reSave.")
        // Saving needs writable storage and a lastObjectId within Max_XObject_id; force skips only
        // the id limit. Otherwise a resource exception carrying lastObjectId is thrown.
        if (!storage.isReadonly && (storage.lastObjectId <= XFileStorage.Max_XObject_id || force)) {
            //对对象的引用进行标记
            walkMarkRef()
            //在事务中进行保存操作
            storage.executeTransaction {
                //为新的元数据字段和对象分配 Id
                configMetaObj()
                //插入, 将原先使用的Id重新分配
                var reUsingIdSize = 0
                //移除 被删除的 对象数据
                storage.removeObjects(deletedObjects.map {
                    // Counts freed non-negative ids; removed objects with negative ids are not
                    // reused.
                    if (it.id >= 0) reUsingIdSize++
                    it.id
                })
                //求新对象Id分配的集合
                val newObjectSize = newObjects.count()
                // With 3 reusable ids and 5 new objects, the 3 ids are used and a range of 2 is
                // requested from storage; with 5 reusable and 3 new, only the first 3 are taken.
                val ids = (if (newObjectSize <= reUsingIdSize) reUsingIds
                else sequence {
                    yieldAll(reUsingIds)
                    yieldAll(storage.createObjectIntRange(newObjectSize - reUsingIdSize))
                }).iterator()
                //新 Object 是改变的引用到对象, 先改变Id然后统一处理吧
                newObjects.forEach {
                    // Ids are assigned before any values are written, so XObject-typed fields
                    // store the new ids through toDbValue.
                    it.__resetId(ids.next())
                }
                //被引用 & 已改变 的对象插入记录
                _xObjects.forEach { xObj ->
                    if (xObj.__isRef() && xObj.isDirty) {
                        // Null database values, including values equal to the field default, are
                        // not inserted.
                        xObj.insertValues { field, value ->
                            val dbValue = field.toDbValue(value)
                            dbValue?.let { storage.insertFieldValue(xObj.id, field.id, it) }
                        }
                        // Already stored objects also have their changed stored values updated, or
                        // removed when the new value maps to null.
                        if (!xObj.isNew) {
                            xObj.updateValues { field, value ->
                                val dbValue = field.toDbValue(value)
                                val count =
                                    if (dbValue != null) storage.updateFieldValue(
                                        xObj.id,
                                        field.id,
                                        dbValue
                                    ) else storage.removeFieldValues(xObj.id, field.id)
                                // Each update must touch exactly one record, except List fields of
                                // objects with ids below -1, which may touch one or more.
                                require(if (xObj.id < -1 && field.type == XFieldType.List) count >= 1 else count == 1)
                            }
                        }
                    }
                }
            }
            // Flush runs after the transaction has completed.
            storage.flush()
            _isSaved = true
        } else throw Res.getRuntimeException(Res.xObjectStorageException_2, storage.lastObjectId)
    }

    /**
     * XObject fields are stored as the referenced id, lists pass through, and other values equal
     * to the default map to null.
     */
    private fun XField.toDbValue(value: Any?): Any? {
        return when (type) {
            XFieldType.XObject -> (value as? XObject)?.id
            XFieldType.List -> value
            else -> if (value != null && value != defaultValue) value else null
        }
    }

    /**
     * Both passes count first and assign second, so each kind of id comes from a single range
     * request. Fields with fieldId of 0 or less get field ids; root and field objects still at -1
     * get special ids.
     */
    private fun configMetaObj() {
        val xMeta = XMetaBuilder(_xMetaObj)
        var idCount = 0
        val fields = xMeta.fields
        forEachFields(fields) {
            ++idCount
        }
        if (idCount > 0) {
            val ids = storage.createFieldIntRange(idCount).iterator()
            forEachFields(fields) {
                require(ids.hasNext())
                it.fieldId = ids.nextInt()
            }
        }

        idCount = 0
        forEachMetaObjects(xMeta, fields) {
            ++idCount
        }
        if (idCount > 0) {
            val ids = storage.createSpecialIntRange(idCount).iterator()
            forEachMetaObjects(xMeta, fields) {
                require(ids.hasNext())
                it.__resetId(ids.nextInt())
            }
        }
    }

    /**
     * All flags are cleared before marking, so anything not reached from the meta object is
     * treated as deleted.
     */
    private fun walkMarkRef() {
        _xObjects.forEach { it.__markNotRef() }
        _xMetaObj.walk { it.__markRef(this@XObjectSession) }
    }

    /**
     * Stored, unreferenced objects; the sequence is recomputed on every access.
     */
    private val deletedObjects
        get() = sequence {
            _xObjects.forEach { xObj ->
                if (xObj.id != -1 && !xObj.__isRef() && !xObj.isNew) {
                    yield(xObj)
                }
            }
        }

    private val newObjects
        get() = sequence {
            _xObjects.forEach { xObj ->
                if (xObj.__isRef() && xObj.isNew && xObj.id == -1) yield(xObj)
            }
        }

    /**
     * The non-negative ids of the same unreferenced stored objects that deletedObjects yields.
     */
    private val reUsingIds
        get() = sequence {
            _xObjects.forEach { xObj ->
                if (xObj.id >= 0 && !xObj.__isRef() && !xObj.isNew) {
                    yield(xObj.id)
                }
            }
        }

    /**
     * Lists that came from the database are left to updateValues. Other fields are written in full
     * for new objects, and only as changes not from the database for stored ones.
     */
    private fun XObject.insertValues(action: (XField, Any?) -> Unit) {
        entries().forEach { (field: XField, value: Any?) ->
            if (field.type == XFieldType.List) {
                value as XObjectList
                if (!value.fromDatabase && value.isDirty && !value.isEmpty()) {
                    action(
                        field,
                        value.__getItemIds()
                    )
                }
            } else if (isNew || value is XObject.ChangedValue && !value.fromDatabase) {
                if (value is XObject.ChangedValue) {
                    action(field, value.newValue)
                } else {
                    action(field, value)
                }
            }
        }
    }

    /**
     * A database list that became empty is passed as null, which leads to removeFieldValues.
     */
    private fun XObject.updateValues(action: (XField, Any?) -> Unit) {
        entries().forEach { (field: XField, value: Any?) ->
            if (field.type == XFieldType.List) {
                value as XObjectList
                if (value.fromDatabase && value.isDirty) {
                    if (!value.isEmpty()) {
                        action(
                            field,
                            value.__getItemIds()
                        )
                    } else action(field, null)
                }
            } else if (value is XObject.ChangedValue && value.fromDatabase) {
                action(field, value.newValue)
            }
        }
    }

    /**
     * Fills the session's shared list and an id map so that each id yields one instance.
     */
    class LoadContext(
        xObjects: MutableList<XObject>,
        xObjectsById: HashMap<Int, XObject>,
        val session: XObjectSession
    ) {
        private val _xObjects = xObjects
        private val _xObjectsById = xObjectsById

        init {
            xObjectsById[-2] = session._xMetaObj
        }

        fun getOrCreateObject(objectId: Int): XObject {
            // -1 is never a stored id.
            require(objectId != -1)
            return _xObjectsById[objectId] ?: XObject(session, objectId).apply {
                _xObjects.add(this)
                _xObjectsById[objectId] = this
            }
        }
    }

    private fun forEachFields(fields: XMetaBuilder.XMetaFieldBuilderCollection, action: (XMetaFieldBuilder) -> Unit) {
        fields.forEach {
            // A fieldId of 0 or less means no id has been assigned yet.
            if (it.fieldId <= 0) action.invoke(it)
        }
    }

    private fun forEachMetaObjects(
        xMeta: XMetaBuilder,
        fields: XMetaBuilder.XMetaFieldBuilderCollection,
        action: (XObject) -> Unit
    ) {
        // Root objects are visited before field objects in the same order on both passes, so
        // counted ids line up with assignments.
        xMeta.rootObjects.forEach {
            if (it.x.isNew && it.x.id == -1) action.invoke(it.x)
        }
        fields.forEach {
            if (it.x.isNew && it.x.id == -1) action.invoke(it.x)
        }
    }
}
