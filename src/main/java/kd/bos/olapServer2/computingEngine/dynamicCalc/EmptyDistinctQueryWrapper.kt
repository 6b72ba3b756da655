/*
 * Distinct-query wrapper that passes the given query through unchanged and never ignores distinct.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.selects.Query

class EmptyDistinctQueryWrapper(realQuery: Query) : AbstractDistinctQueryWrapper(realQuery) {
    override val ignoreDistinct: Boolean

    override val query = realQuery

    init {
        ignoreDistinct = false
    }
}
