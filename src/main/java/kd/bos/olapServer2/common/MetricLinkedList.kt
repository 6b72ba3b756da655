package kd.bos.olapServer2.common

/**
 * The metric values of one cell, as a linked list of MetricNode in the order the metrics were
 * first set.
 */
class MetricLinkedList {
    private var _head: MetricNode? = null
    private var _tail: MetricNode? = null

    private fun find(name: String): MetricNode? {
        var node = _head
        while (node != null) {
            if (node.name == name) return node
            node = node.next
        }
        return null
    }

    fun getValue(name: String): Any? = find(name)?.currentValue

    /**
     * Sets the value of the metric. A metric not in the list yet is appended, except that in query
     * mode a null value appends nothing.
     */
    fun update(name: String, value: Any?, isFromQuery: Boolean) {
        val node = find(name)
        if (node != null) {
            node.currentValue = value
        } else if (value != null || !isFromQuery) {
            val newNode = MetricNode(name, value)
            val tail = _tail
            if (tail == null) _head = newNode else tail.next = newNode
            _tail = newNode
        }
    }
}
