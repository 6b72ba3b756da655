/*
 * Holds a real query beside a subclass-supplied query and an ignoreDistinct flag.
 */
package kd.bos.olapServer2.computingEngine.dynamicCalc

import kd.bos.olapServer2.selects.Query

abstract class AbstractDistinctQueryWrapper(
    val realQuery: Query
) {

    abstract val query: Query

    abstract val ignoreDistinct: Boolean

}
