/*
 * Keeps an owner object's ordered list of child XObjects and records whether the list came from
 * the database or was changed afterwards. Each change made while the owner is loading only sets
 * the from-database flag. Each change made at other times marks the owner dirty through
 * XObject.__markDirty and sets the list's own dirty flag, so later code can tell loaded lists from
 * edited ones. Loaders fill the list through the companion's __addFromDatabase functions, which
 * skip dirty marking. The companion also exports the item ids as an IntArrayOutputStream.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import java.lang.reflect.AccessibleObject
import kd.bos.olapServer2.memoryMappedFiles.concurrentDynamicData.IntArrayOutputStream
import kotlin.collections.IntIterator

class XObjectList(
        val owner: XObject
) : MutableCollection<XObject> {
    private val _items: ArrayList<XObject> = ArrayList()
    /**
     * Set by any addition made while the owner is loading and by __addFromDatabase.
     */
    private var _fromDatabase = false
    /**
     * Set by any change made outside loading, together with marking the owner dirty.
     */
    private var _dirty = false

    val isDirty: Boolean get() = _dirty

    val fromDatabase
        get() = _fromDatabase

    override val size: Int
        get() = _items.size

    override fun isEmpty(): Boolean = _items.isEmpty()

    /**
     * Requires an empty list; size 0 returns with no flag changed. Because size is set before init
     * runs, the list already reports that many null slots, so init must overwrite them by index
     * rather than append. For example, size 5 reserves capacity 15 and size 20 reserves 20.
     */
    fun unsafeInit(size: Int, init: (items: ArrayList<XObject>) -> Unit) {
        require(_items.isEmpty())

        if (size == 0)
            return

        // 预留容量后直接改写ArrayList内部的size，再交由init填充元素
        _items.ensureCapacity(if (size < 11) 15 else size)
        setFieldValue(_items, "size", size)
        init(_items)

        if (owner.isLoading) {
            _fromDatabase = true
        } else {
            XObject.__markDirty(owner)
            _dirty = true
        }
    }

    override fun add(element: XObject): Boolean {
        return if (owner.isLoading) {
            _fromDatabase = true
            _items.add(element)
        } else {
            XObject.__markDirty(owner)
            _dirty = true
            _items.add(element)
        }
    }

    /**
     * An empty input returns false at once, so no flag is set and the owner is not marked dirty.
     */
    override fun addAll(elements: Collection<XObject>): Boolean {
        if (elements.isEmpty())
            return false

        return if (owner.isLoading) {
            _fromDatabase = true
            _items.addAll(elements)
        } else {
            XObject.__markDirty(owner)
            _dirty = true
            _items.addAll(elements)
        }
    }

    /**
     * Unlike add, this marks the owner dirty even during loading, but only when there was
     * something to clear.
     */
    override fun clear() {
        if (_items.isEmpty())
            return

        _items.clear()
        XObject.__markDirty(owner)
        _dirty = true
    }

    override fun iterator(): MutableIterator<XObject> {
        return Itr(_items.iterator())
    }

    operator fun get(index: Int): XObject {
        return _items[index]
    }

    /**
     * Uses the same wrapper as iterator(), so removing through it also marks the owner dirty.
     */
    fun iteratorWithoutLoad(): Iterator<XObject> = Itr(_items.iterator())

    /**
     * Matches by identity rather than equals, so an equal but distinct object is not removed.
     */
    override fun remove(element: XObject): Boolean = removeIf { x -> x === element }

    fun removeIf(predicate: (XObject) -> Boolean): Boolean {
        val result = _items.removeIf(predicate)
        if (result) {
            XObject.__markDirty(owner)
            _dirty = true
        }
        return result
    }

    override fun removeAll(elements: Collection<XObject>): Boolean {
        val result = _items.removeAll(elements)
        if (result) {
            XObject.__markDirty(owner)
            _dirty = true
        }
        return result
    }

    override fun retainAll(elements: Collection<XObject>): Boolean {
        val result = _items.retainAll(elements)
        if (result) {
            XObject.__markDirty(owner)
            _dirty = true
        }
        return result
    }

    override fun contains(element: XObject) = _items.contains(element)

    override fun containsAll(elements: Collection<XObject>) = _items.containsAll(elements)

    /**
     * Reorders the items without setting either flag.
     */
    fun <R : Comparable<R>> sortBy(selector: (XObject) -> R?) {
        _items.sortBy(selector)
    }

    /**
     * Wraps the backing iterator so that removal during iteration goes through the same dirty
     * marking as the list's own remove methods.
     */
    private inner class Itr(private val items: MutableIterator<XObject>) : MutableIterator<XObject> {

        override fun hasNext() = items.hasNext()

        override fun next() = items.next()

        override fun remove() {
            items.remove()
            XObject.__markDirty(owner)
            _dirty = true
        }
    }

    companion object {

        private class IdItr(private val items: Iterator<XObject>) : IntIterator() {

            override fun hasNext(): Boolean = items.hasNext()

            override fun nextInt(): Int = items.next().id
        }

        /**
         * Passes the current size with the id iterator so the stream knows the count up front; the
         * ids come out in list order.
         */
        internal fun XObjectList.__getItemIds() = IntArrayOutputStream(IdItr(this._items.iterator()), this._items.size)

        /**
         * Appends directly to the backing list, bypassing add, so the owner is never marked dirty
         * by database loading.
         */
        internal fun __addFromDatabase(list: XObjectList, loadContext: XObjectSession.LoadContext, itemId: Int) {
            list._items.add(loadContext.getOrCreateObject(itemId))
            list._fromDatabase = true
        }

        internal fun __addFromDatabase(list: XObjectList, loadContext: XObjectSession.LoadContext, itemIds: IntArray) {
            val size = itemIds.size

            list._items.ensureCapacity(size)
            itemIds.forEach {
                list._items.add(loadContext.getOrCreateObject(it))
            }

            list._fromDatabase = true
        }

        private fun setFieldValue(obj: Any, fieldName: String, newValue: Any?) {
            val f = obj.javaClass.getDeclaredField(fieldName)
            AccessibleObject.setAccessible(arrayOf(f), true)
            f.set(obj, newValue)
        }
    }

}
