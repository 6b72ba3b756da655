package kd.bos.olapServer2.query

/**
 * The slice start until start + count of a Spliterator.
 */
class Range(val start: Long, val count: Long) {
    companion object {
        /**
         * No slice left.
         */
        val empty = Range(0, 0)
    }
}
