package kd.bos.olapServer2.replication

/**
 * The head of olap.control. Version 1 is the only layout that OlapControlFile reads; the CRC and
 * the two reserved fields are written as they are and not checked.
 */
class ControlHead(
    val version: Short = 1,
    val CRC: Short = 0,
    val release1: Int = 0,
    val release2: Long = 0L
)
