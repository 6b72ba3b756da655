/*
 * Stores an object's field values and tracks their changes. Up to three fields sit in inline
 * slots, and any further ones go into a HashMap that is created on demand; put, get and remove
 * look in the map first and then in the slots. A word of bit flags records whether the object came
 * from the database and whether it is loading, dirty or referenced. Once an object with an id is
 * loaded, setValue wraps each edit in ChangedValue, while a new object stores plain values and
 * drops defaults. The companion helpers run loading, id reset, session registration and reference
 * marking from outside.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.common.getBit
import kd.bos.olapServer2.common.setFalse
import kd.bos.olapServer2.common.setTrue
import kd.bos.olapServer2.computingEngine.KeyValueEntry
import kd.bos.olapServer2.tools.Res

class XObject() {
    /**
     * fromDatabase is true when the field already held a stored value before its first edit, and
     * false when the field was absent; reads return newValue.
     */
    class ChangedValue(val fromDatabase: Boolean, var newValue: Any?)

    /**
     * Created only when a fourth distinct field is put while all three slots are taken; get and
     * remove look here before the slots.
     */
    private var _values: HashMap<XField, Any>? = null
    /**
     * An empty slot holds NULL_FIELD, and slots are matched by identity (===), never by equals.
     */
    private var firstField: XField = NULL_FIELD
    private var secondField: XField = NULL_FIELD
    private var thirdField: XField = NULL_FIELD
    private var firstValue: Any = NULL_VALUE
    private var secondValue: Any = NULL_VALUE
    private var thirdValue: Any = NULL_VALUE
    var attached: Any? = null

    private var _state = 0
    private var _session: XObjectSession? = null
    /**
     * -1 means no id; the secondary constructor rejects it, and __resetId accepts only values >= 0
     * or < -1.
     */
    private var _id: Int = -1


    constructor(session: XObjectSession, id: Int) : this() {
        require(id != -1)
        this._state = 1 // IsFromDatabase
        this._session = session
        this._id = id
    }

    private fun getState(flag: Int) = _state.getBit(flag)
    private fun setState(flag: Int, value: Boolean) {
        _state = if (value) _state.setTrue(flag) else _state.setFalse(flag)
    }

    val session: XObjectSession? get() = _session
    val id: Int get() = _id
    val isNew get() = !isFromDatabase
    private var isFromDatabase
        get() = getState(STATE_FLAG_FROM_DATABASE)
        set(value) = setState(STATE_FLAG_FROM_DATABASE, value)
    val isLoading get() = getState(STATE_FLAG_LOADING)

    /**
     * Returns the value it replaced, or null if the field was absent. HashMap.replace only updates
     * a key that is already present, and values are non-null, so a null result means the field is
     * not in the map. The first slot is claimed only if the field is not already in the second or
     * third slot. For example, with A, B and C in the slots, remove A and then put C: C is updated
     * in the third slot instead of being duplicated into the first.
     */
    private fun put(field: XField, value: Any): Any? {
        _values?.let {
            it.replace(field, value)?.let { old ->
                return old
            }
        }

        if (firstField === NULL_FIELD && secondField !== field && thirdField !== field) {
            firstField = field
            firstValue = value
            return null
        } else if (firstField === field) {
            return (firstValue).also {
                firstValue = value
            }
        }

        if (secondField === NULL_FIELD && thirdField !== field) {
            secondField = field
            secondValue = value
            return null
        } else if (secondField === field) {
            return (secondValue).also {
                secondValue = value
            }
        }

        if (thirdField === NULL_FIELD) {
            thirdField = field
            thirdValue = value
            return null
        } else if (thirdField === field) {
            return (thirdValue).also {
                thirdValue = value
            }
        }

        // Reached only when every slot holds some other field.
        return getOrCreateMap().put(field, value)
    }

    private fun getOrCreateMap(): HashMap<XField, Any> {
        return if (_values == null) {
            HashMap<XField, Any>().also { _values = it }
        } else _values!!
    }

    /**
     * Returns null when the field is stored nowhere; callers treat that as "use the default".
     */
    private operator fun get(field: XField): Any? {
        _values?.get(field)?.let { return it }
        return when {
            firstField === field -> firstValue
            secondField === field -> secondValue
            thirdField === field -> thirdValue
            else -> null
        }
    }

    /**
     * Resetting a slot to NULL_FIELD and NULL_VALUE lets a later put reuse it.
     */
    private fun remove(field: XField): Any? {
        _values?.remove(field)?.let { return it }

        return when {
            firstField === field -> (firstValue).also {
                firstField = NULL_FIELD
                firstValue = NULL_VALUE
            }

            secondField === field -> (secondValue).also {
                secondField = NULL_FIELD
                secondValue = NULL_VALUE
            }

            thirdField === field -> (thirdValue).also {
                thirdField = NULL_FIELD
                thirdValue = NULL_VALUE
            }

            else -> null
        }
    }

    /**
     * Yields the occupied slots in slot order, then the map entries, so the order is not insertion
     * order. Values may be raw ChangedValue wrappers.
     */
    fun entries(): Iterator<Map.Entry<XField, Any>> = iterator {
        if (firstField !== NULL_FIELD) yield(KeyValueEntry(firstField, firstValue))
        if (secondField !== NULL_FIELD) yield(KeyValueEntry(secondField, secondValue))
        if (thirdField !== NULL_FIELD) yield(KeyValueEntry(thirdField, thirdValue))
        _values?.let { yieldAll(it.entries) }
    }

    private fun getSize(): Int {
        var count = 0
        if (firstField !== NULL_FIELD) count++
        if (secondField !== NULL_FIELD) count++
        if (thirdField !== NULL_FIELD) count++
        _values?.let { count += it.size }
        return count
    }

    /**
     * Each (fieldId, value) pair is resolved to a field through the session. The require on put's
     * result rejects a field that appears twice, except for the single-Int list form below.
     */
    private fun loadObject(values: Iterable<IntKeyValue<Any>>, loadContext: XObjectSession.LoadContext) {
        val session = loadContext.session
        values.forEach { (fieldId, value) ->
            val field = session.fields.getField(fieldId)
            when (field.type) {
                XFieldType.XObject -> {
                    // The stored value is an id, and loadContext returns the shared instance for
                    // that id.
                    require(this.put(field, loadContext.getOrCreateObject(XField.toInt(value))) == null)
                }

                XFieldType.List -> {
                    when (value) {
                        is IntArray -> {
                            // An empty array stores nothing; getValueWithNull later creates an
                            // empty list on demand.
                            if (value.isNotEmpty()) {
                                val list = XObjectList(this)
                                XObjectList.__addFromDatabase(list, loadContext, value)
                                require(this.put(field, list) == null)
                            }
                        }

                        is Int -> {
                            // a single id is appended to the list already held by this field
                            require(this._id < -1)
                            // getValue creates and stores an empty list if none exists yet, so the
                            // first single id also has a list to join.
                            val list = this.getValue(field) as XObjectList
                            XObjectList.__addFromDatabase(list, loadContext, value)
                        }

                        else -> throw RuntimeException("not support data format. filed = ${field.name}, value = ${value} . ")
                    }
                }

                else -> {
                    // Values of every other type are converted by the field before they are
                    // stored.
                    val v = field.convertFrom(value)
                    require(this.put(field, v) == null)
                }
            }
        }
    }


    /**
     * Throws NullPointerException when the result is null, for example an unset XObject field or a
     * ChangedValue whose newValue is null.
     */
    fun getValue(field: XField): Any = getValueWithNull(field)!!

    /**
     * A ChangedValue gives its newValue as is, even when that is null. Reading a List field with
     * no value stores a new empty list, so this read can change the field count.
     */
    fun getValueWithNull(field: XField): Any? {
        val existValue = this[field]
        if (existValue is ChangedValue) return existValue.newValue
        return when (field.type) {
            XFieldType.XObject -> existValue
            XFieldType.List -> {
                existValue ?: XObjectList(this).also {
                    put(field, it)
                }
            }

            else -> {
                existValue ?: field.defaultValue
            }
        }
    }

    /**
     * Set by setValue and __markDirty, and cleared by __walkAddToSession.
     */
    var isDirty
        get() = getState(STATE_FLAG_IS_DIRTY)
        internal set(value) = setState(STATE_FLAG_IS_DIRTY, value)

    fun setValue(field: XField, value: Any?) {
        // While loading, checkValue and dirty marking are skipped, and null or default values are
        // not stored, so absence means the default.
        if (this.isLoading) {
            if (value != null && value != field.defaultValue) {
                this.put(field, value)
            }
            return
        }

        field.checkValue(this, value)

        this.isDirty = true

        // A new object keeps plain values. Setting a field to null or its default removes it, so
        // definedFieldCount counts only non-default fields.
        if (this.isNew) {
            if (value == null || value == field.defaultValue) {
                this.remove(field)
            } else {
                this.put(field, value)
            }
        } else {
            // For an object from the database, an edit keeps a ChangedValue in place of the
            // field's value. A field that held a stored value gets ChangedValue(true, ...), which
            // stays even if it is set back to the default, so the change is kept. An absent field
            // gets ChangedValue(false, ...) only for a non-default value. Example: the field is
            // absent, set it to 5 to get ChangedValue(false, 5), then set it back to the default
            // and the entry is removed altogether.
            val existValue = this[field]
            if (existValue is ChangedValue) {
                if (existValue.fromDatabase) {
                    existValue.newValue = value
                } else {
                    if (value == null || value == field.defaultValue) {
                        this.remove(field)
                    } else {
                        existValue.newValue = value
                    }
                }
            } else {
                if (existValue == null) {
                    if (value != null && value != field.defaultValue) {
                        val newValue = ChangedValue(false, value)
                        this.put(field, newValue)
                    }
                } else {
                    val newValue = ChangedValue(true, value)
                    this.put(field, newValue)
                }
            }
        }
    }

    /**
     * Set by __markRef and cleared by __markNotRef.
     */
    private var isRef
        get() = getState(STATE_FLAG_IS_REF)
        private set(value) = setState(STATE_FLAG_IS_REF, value)

    val definedFieldCount get() = getSize()

    /**
     * Delegates for builder properties backed by the fields of this object.
     */
    fun property(): XObjectProperties = XObjectProperties(this)

    fun forEachValues(action: (XField, Any?) -> Unit) {
        entries().forEach {
            val key = it.key
            action(key, it.value)
        }
    }

    /**
     * Unlike forEachValues, which passes ChangedValue wrappers through, this passes the current
     * value of each field.
     */
    inline fun forEachDirectValues(action: (XField, Any?) -> Unit) {
        entries().forEach {
            val key = it.key
            action(key, it.value.let { v ->
                if (v is ChangedValue) {
                    v.newValue
                } else {
                    v
                }
            })
        }
    }

    /**
     * Calls action on this object before its children, depth first, going into XObject fields
     * (unwrapped from ChangedValue) and the elements of List fields. iteratorWithoutLoad is used
     * for the lists.
     */
    fun walk(action: (XObject) -> Unit) {
        action(this)
        entries().forEach {
            val field = it.key
            val value = it.value

            when (field.type) {
                XFieldType.XObject -> {
                    ((if (value is ChangedValue) value.newValue else value) as XObject?)?.walk(action)
                }

                XFieldType.List -> {
                    (value as XObjectList?)?.iteratorWithoutLoad()?.forEach { o ->
                        o.walk(action)
                    }
                }

                else -> {

                }
            }
        }
    }

    companion object {
        /**
         * Compared only by identity, so no real field can match this placeholder.
         */
        private val NULL_FIELD = XField("null", -1, XFieldType.Int32, false, 0)
        private const val NULL_VALUE = ""

        private const val STATE_FLAG_FROM_DATABASE = 0
        private const val STATE_FLAG_LOADING = 1
        private const val STATE_FLAG_IS_DIRTY = 2
        private const val STATE_FLAG_IS_REF = 3

        fun __markDirty(xObject: XObject) {
            xObject.isDirty = true
        }

        /**
         * Only a new object may get a new id, and the new id cannot be -1.
         */
        fun XObject.__resetId(newId: Int) {
            require(this.isNew)
            require(newId >= 0 || newId < -1)
            this._id = newId
        }

        /**
         * The loading flag is on while loadAction runs, so setValue calls inside it store raw
         * values without marking the object dirty.
         */
        fun loading(xObject: XObject, newId: Int, loadAction: () -> Unit) {
            xObject.setState(STATE_FLAG_LOADING, true)
            xObject._id = newId
            loadAction()
            xObject.setState(STATE_FLAG_LOADING, false)
        }


        fun XObject.__markNotRef() {
            this.isRef = false
        }

        /**
         * Registers the object with the session only if it has none yet; the ref flag is set
         * either way.
         */
        fun XObject.__markRef(session: XObjectSession) {
            val xObject = this
            if (xObject._session == null) {
                XObjectSession.__registerObject(session, xObject)
                xObject._session = session
            }
            xObject.isRef = true
        }

        /**
         * An object already bound to a different session throws; the exception arguments use the
         * id of the root object, not the one that failed. An unbound object with an id other than
         * -1 is registered, and its state word is rewritten to 1, which replaces its earlier flag
         * bits, and then it is marked not dirty. Unbound objects with id -1 stay unregistered.
         */
        fun XObject.__walkAddToSession(session: XObjectSession) {
            val xObject = this
            xObject.walk {
                if (it.session != null) {
                    if (it.session !== session) {
                        throw Res.getNotSupportedException(
                            Res.xObjectException_2,
                            xObject._id,
                            xObject._id
                        )
                    }
                } else {
                    if (it._id != -1) {
                        XObjectSession.__registerObject(session, it)
                        it._session = session
                        it._state = 1
                        it.isDirty = false
                    }
                }
            }
        }

        fun XObject.__isRef(): Boolean = this.isRef


        fun __loadObject(
            xObject: XObject,
            values: Iterable<IntKeyValue<Any>>,
            loadContext: XObjectSession.LoadContext
        ) = xObject.loadObject(values, loadContext)

        /**
         * Returns null for an absent field, (fromDatabase, newValue) for an edited field, or
         * (null, value) for a field that was never edited.
         */
        fun __getFieldValue(xObject: XObject, field: XField): Pair<Boolean?, Any?>? {
            val value = xObject[field]
            return when {
                value == null -> {
                    null
                }

                value is ChangedValue -> {
                    value.fromDatabase to value.newValue
                }

                else -> {
                    null to value
                }
            }
        }
    }
}
