/*
 * Generic list of named builders over an XObjectList, in which viewCreator wraps each XObject into
 * a view T. Name lookups scan the list with isMe until buildNameIndexes caches a NamedMap, after
 * which tryGet consults only the map. add refuses to run once that index exists, while remove
 * rebuilds it.
 */
package kd.bos.olapServer2.metadata.builds

import kd.bos.olapServer2.metadata.NamedMap
import kd.bos.olapServer2.metadata.xObjectStorages.IXObjectView
import kd.bos.olapServer2.metadata.xObjectStorages.XObject
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectList
import kd.bos.olapServer2.metadata.xObjectStorages.XObjectViewList
import kd.bos.olapServer2.tools.Res

open class MetadataBuilderCollection<T>(items: XObjectList, viewCreator: (XObject) -> T) : XObjectViewList<T>(items, viewCreator) where T : IXObjectView, T: INamedBuilder {
    fun add(name: String): T {
        // Adding is allowed only before buildNameIndexes, because the cached index would not see
        // the new item.
        require(_nameIndexes == null)
        val xobj = XObject()
        val item = viewCreator(xobj)
        item.name = name
        // Overrides see the item already named but not yet in the list.
        onAdding(name, item)
        add(item)
        return item
    }

    open fun onAdding(name: String, newItem: T) {}

    operator fun get(name: String): T {
        // When parentName is null, the message names only the missing item; subclasses that
        // override parentName get the owner included.
        return tryGet(name) ?: let {
            val parentName = parentName
            if (parentName == null) {
                throw Res.getRuntimeException(Res.metadataBuilderCollectionException_1, name)
            } else {
                throw Res.getRuntimeException(Res.metadataBuilderCollectionException_2, parentName, name)
            }
        }
    }

    fun tryGet(name: String): T? {
        // Once built, the index alone gives the answer and the linear scan below is skipped.
        _nameIndexes?.let { return it.tryGet(name) }

        for (e in this) {
            if (isMe(e, name)) {
                return e
            }
        }
        return null
    }

    protected open fun isMe(item: T, name: String): Boolean {
        return NamedMap.isMe(item, name)
    }

    protected open val parentName: String?
        get() = null

    private var _nameIndexes: NamedMap<T>? = null

    fun buildNameIndexes() {
        if (_nameIndexes == null) {
            _nameIndexes = createNameIndexes()
        }
    }

    open fun createNameIndexes(): NamedMap<T> {
        val nameIndexes = NamedMap<T>(size) { it.name }
        nameIndexes.addAll(this)
        return nameIndexes
    }

    fun contains(name: String): Boolean {
        return tryGet(name) != null
    }

    fun remove(name: String): Boolean {
        // Matching uses NamedMap.isMe directly rather than the overridable isMe, and every
        // matching item is removed. The index is rebuilt only if something was removed.
        val removed = items.removeIf { NamedMap.isMe(viewCreator(it), name) }
        if (removed && _nameIndexes != null) {
            _nameIndexes = createNameIndexes()
        }
        return removed
    }
}
