package kd.bos.olapServer2.replication

/**
 * A master starts at the end of what it recovered: the page being edited and the next page to
 * write are both recoveryEndLSN, and no page is flushed or acknowledged by a slave yet.
 */
class MasterLSNContext(recoveryEndLSN: Long, checkPoint: Long) : LSNContext(recoveryEndLSN, checkPoint) {
    // The page that records are being written into.
    @Volatile
    var currentPage: Long = recoveryEndLSN

    // The start of the last page handed to the sync action; nextPageLSN(flushLSN) is the next one.
    @Volatile
    var flushLSN: Long = LSNUtil.prePageLSN(recoveryEndLSN)

    // The last page that a slave acknowledged; Long.MAX_VALUE when no slave is waited for.
    @Volatile
    var lastACKLSN: Long = -1L
}
