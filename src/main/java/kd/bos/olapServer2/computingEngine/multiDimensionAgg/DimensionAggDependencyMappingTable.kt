package kd.bos.olapServer2.computingEngine.multiDimensionAgg

/**
 * Two null filters count as equal; a null and a non-null filter never do.
 */
fun IMappingRowFilter?.contentEquals(otherFilter: IMappingRowFilter?): Boolean {
    return if (this != null && otherFilter != null) {
        this.contentEquals(otherFilter)
    } else {
        this == null && otherFilter == null;
    }
}
