package kd.bos.olapServer2.replication

/**
 * A range of redo pages: readers go from nextReadPage up to, not including, nextWritePage; a
 * receiver appends at nextWritePage. A checkPoint of -1 means none.
 */
class SlaveLSNContext(nextReadPage: Long, nextWritePage: Long, checkPoint: Long) : LSNContext(nextWritePage, checkPoint) {
    @Volatile
    var nextReadPage: Long = nextReadPage
}
