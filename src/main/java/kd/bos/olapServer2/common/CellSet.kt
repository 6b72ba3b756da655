/*
 * Holds a sparse grid of measure values, keyed by one member per dimension, with each key's values
 * in a MetricLinkedList. The constructor fixes the coordinate count that get and set enforce and
 * the measure order toString prints. Itr walks the entries that hold a non-null value for one
 * measure.
 */
package kd.bos.olapServer2.common

import kd.bos.olapServer2.tools.Res

class CellSet(dimensions: Array<String>, measures: Array<String>)
{
    private var valueMap = HashMap<MembersKey, MetricLinkedList>()
    /**
     * Only its size is used here, and duplicate names shrink it, so dimensions [A, A, B] require
     * two coordinates.
     */
    private var selectAxes = HashMap<String, Int>()
    private var measures = java.util.ArrayList<String>()
    /**
     * When true, setting null on a key not yet present adds nothing, and the flag is passed on to
     * every update.
     */
    var isFromQuery = false


    init {
        val length = dimensions.size
        for (index in 0 until  length) {
            selectAxes[dimensions[index]] = index
        }
        for (it in measures) {
            this.measures.add(it)
        }
    }

    /**
     * Returns null when no entry exists, and otherwise whatever the entry's getValue gives. Throws
     * when the coordinate count differs from the dimension count.
     */
    operator fun get(coordinates: Array<String>, metricName: String): Any? {
        if (coordinates.size != selectAxes.size) {
            throw Res.getRuntimeException(Res.cellSetException_1, arrayOf<Any>(selectAxes.size))
        }

        val key = MembersKey(coordinates)
        val list = valueMap[key] ?: return null
        val metricsLink = list
        return metricsLink.getValue(metricName)
    }

    operator fun set(coordinates: Array<String>, metricName: String, metricValue: Any?) {
        if (coordinates.size != selectAxes.size) {
            throw Res.getRuntimeException(Res.cellSetException_1, arrayOf<Any>(selectAxes.size))
        }
        val key = MembersKey(coordinates)
        val metricsLink = valueMap[key]
        if (metricsLink == null) {
            // in query mode a null value creates no new entry
            if ((metricValue != null) || !isFromQuery
            ) {
                val newLink = MetricLinkedList()
                newLink.update(metricName, metricValue, isFromQuery)
                // Stores the key over a clone, so the caller may reuse or change its coordinates
                // array afterward.
                valueMap[MembersKey(coordinates.clone())] = newLink
            }
        } else {
            metricsLink.update(metricName, metricValue, isFromQuery)
        }

    }

    public fun getCount(): Int {
        return valueMap.size
    }

    public fun getMetricEntries(measureName: String): Iterator<Pair<MembersKey, Any>> {
        return Itr(measureName)
    }

    public override fun toString(): String {
        val result = StringBuilder()
        for (elem in valueMap.entries) {
            val row = entryToString(elem)
            if (!row.isEmpty()) {
                if (!result.isEmpty()) {
                    result.append("\n")
                }
                result.append(row)
            }
        }
        return result.toString()
    }

    /**
     * Builds [key, value, ...] in measures order, prefixing name= only when several measures
     * exist. With measures [amt, qty], amt 5 and qty null, it gives [key, amt=5]. An entry whose
     * values are all null gives an empty builder, which toString skips.
     */
    private fun entryToString(entry: MutableMap.MutableEntry<MembersKey, MetricLinkedList>): StringBuilder {
        val result = StringBuilder("[")
        var invalidFlg = true
        var value: Any? = null
        result.append(entry.key.toString())
        for (m in measures) {
            entry.run {
                value = this.value.getValue(m)
                if (value != null) {
                    invalidFlg = false
                    result.append(", ")
                    if (measures.size > 1) {
                        result.append(m + '=')
                    }
                    result.append(value)
                }
            }
        }
        return if (invalidFlg) {
            StringBuilder()
        } else {
            result.append("]").run {
                result
            }
        }
    }

    /**
     * hasNext advances the shared entry cursor past entries with a null value and caches the next
     * match. next returns that cached pair, so exactly one hasNext returning true must precede
     * each next.
     */
    inner class Itr(private val measureName: String) : Iterator<Pair<MembersKey, Any>> {
        private var cursor = valueMap.entries.iterator()

        private var currentKeys: MembersKey? = null

        private var currentValue: Any? = null

        override fun hasNext(): Boolean {
            while (cursor.hasNext()) {
                val entry = cursor.next()
                currentValue = entry.value.getValue(measureName)
                if (currentValue != null) {
                    currentKeys = entry.key
                    return true
                }
            }

            return false
        }

        override fun next(): Pair<MembersKey, Any> {
            return Pair(currentKeys!!, currentValue!!)
        }
    }
}
