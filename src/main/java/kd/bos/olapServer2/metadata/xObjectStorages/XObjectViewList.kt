/*
 * Presents an XObjectList as a mutable collection of typed views. Each view is unwrapped to its
 * XObject through .x, and each stored object is wrapped again by viewCreator whenever it is read.
 * Every supported change is passed on to the underlying XObjectList, so its dirty tracking and
 * loading rules apply unchanged. containsAll, removeAll and retainAll throw NotSupportedException.
 */
package kd.bos.olapServer2.metadata.xObjectStorages

import kd.bos.olapServer2.common.NotSupportedException

open class XObjectViewList<V : IXObjectView>(
        protected val items: XObjectList,
        protected val viewCreator: (XObject) -> V
) : MutableCollection<V> {

    override fun containsAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    override fun contains(element: V): Boolean =
            items.contains(element.x)

    override val size: Int
        get() = items.size

    override fun isEmpty(): Boolean =
            items.isEmpty()

    /**
     * A new view is created on each call, so two reads of the same index need not give the same
     * view instance.
     */
    operator fun get(index: Int): V =
            viewCreator(items.get(index))

    override fun add(element: V): Boolean =
            items.add(element.x)

    override fun addAll(elements: Collection<V>): Boolean =
            items.addAll(elements.map { x -> x.x })

    override fun clear() {
        items.clear()
    }

    override fun iterator(): MutableIterator<V> {
        return Itr(items.iterator())
    }

    /**
     * Delegates to XObjectList.remove, which compares by identity.
     */
    override fun remove(element: V): Boolean =
            items.remove(element.x)

    override fun removeAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    override fun retainAll(elements: Collection<V>): Boolean {
        throw NotSupportedException()
    }

    private inner class Itr(private val source: MutableIterator<XObject>) : MutableIterator<V> {

        override fun hasNext(): Boolean =
                source.hasNext()

        override fun next(): V {
            val result = source.next()
            return viewCreator(result)
        }

        /**
         * Goes through XObjectList's iterator, so the owner is marked dirty.
         */
        override fun remove() {
            source.remove()
        }
    }

    fun <R : Comparable<R>> sortBy(selector: (V) -> R?) {
        // A view is built each time the selector is evaluated during the sort.
        items.sortBy { x -> selector(viewCreator(x)) }
    }

    companion object {
        /**
         * Gives the underlying list to callers that need the raw XObjects.
         */
        fun __getXObjectList(viewList: XObjectViewList<out IXObjectView>): XObjectList = viewList.items
    }
}
