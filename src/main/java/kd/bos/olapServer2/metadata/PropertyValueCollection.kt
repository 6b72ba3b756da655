/*
 * Read-only collection of property items that hands the Collection members to the wrapped list and
 * adds lookup by name, ignoring case, plus copying into a PropertyBag.
 */
package kd.bos.olapServer2.metadata

import kd.bos.olapServer2.common.PropertyBag

class PropertyValueCollection(private val elements: List<PropertyValueItem>):
    Collection<PropertyValueItem>
{

    override val size:Int get() = elements.size

    override fun contains(element: PropertyValueItem): Boolean = elements.contains(element)

    override fun containsAll(elements: Collection<PropertyValueItem>): Boolean =
        this.elements.containsAll(elements)

    override fun isEmpty(): Boolean =
        elements.isEmpty()

    override fun iterator(): Iterator<PropertyValueItem> =
        elements.iterator()

    override fun toString(): String = "size = $size"

    operator fun get(name: String): String {
        val i = getIndex(name)
        // A missing name yields an empty string, so a missing property and an empty value look the
        // same.
        return if (i < 0) { "" } else { elements[i].value }
    }

    private fun getIndex(name: String): Int {
        val elements = elements
        val cnt = elements.size
        // A linear scan where the first match wins; with items "Color" and "color", a lookup for
        // either name returns the first one.
        for (i in 0..cnt - 1) {
            val elem = elements[i]
            if (elem.name.equals(name, ignoreCase = true))
                return i
        }

        return -1
    }

    fun copyTo(properties: PropertyBag) {
        // Each item is written under its own name, in list order.
        for (it in this.elements)
            properties[it.name] = it.value
    }

}
