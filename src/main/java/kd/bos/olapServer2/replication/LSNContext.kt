package kd.bos.olapServer2.replication

/**
 * The LSNs that a node shares between its writer, its readers and its archiver: the page where
 * the next redo page is written, and the checkpoint before which every change is replayed.
 */
abstract class LSNContext(nextWritePage: Long, checkPoint: Long) {
    @Volatile
    var nextWritePage: Long = nextWritePage

    @Volatile
    var checkPoint: Long = checkPoint
}
